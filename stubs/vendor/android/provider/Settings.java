// Stand-in for the vendor framework's Settings.BatteryCenter. See README.md, "Stand-ins".
package android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

/**
 * Stand-in for the vendor framework's Settings.BatteryCenter, which android-all lacks. Only the
 * nested class reaches the run-time class path; this outer class exists to compile against.
 */
public final class Settings {

    /**
     * The vendor's per-app battery settings.
     */
    public static final class BatteryCenter {

        /**
         * Stores the app's configuration in the global settings, under "battery_center_" and the
         * package name, as one comma-separated value.
         */
        public static void setPerAppConfig(ContentResolver cr, String packageName,
                int appPerformanceLevel, boolean isAdvancedUser, String droppedResValue,
                String droppedFpsValue, int brightnessValue, int cpuPowerValue) {
            final ContentValues values = new ContentValues();
            values.put("name", "battery_center_" + packageName);
            values.put("value", appPerformanceLevel + "," + isAdvancedUser + "," + droppedResValue
                    + "," + droppedFpsValue + "," + brightnessValue + "," + cpuPowerValue);
            cr.insert(Uri.parse("content://settings/global"), values);
        }
    }
}
