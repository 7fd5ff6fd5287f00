/*
 * Passes a per-app performance configuration for one package to
 * Settings.BatteryCenter.setPerAppConfig, unchanged. It adds no checks or defaults of its own, so
 * callers must supply valid values.
 */
package android.provider;

import android.content.ContentResolver;

public final class BatteryCenterSettings {

    private BatteryCenterSettings() {}

    /**
     * Each argument goes through in the same order, so this signature must stay in step with the
     * framework method.
     */
    public static void setPerAppConfig(ContentResolver cr, String packageName,
                                int appPerformanceLevel, boolean isAdvancedUser,
                                String droppedResValue, String droppedFpsValue,
                                int brightnessValue,
                                int cpuPowerValue) {
        Settings.BatteryCenter.setPerAppConfig(cr, packageName, appPerformanceLevel,
                                isAdvancedUser, droppedResValue, droppedFpsValue,
                                brightnessValue, cpuPowerValue);
    }

}
