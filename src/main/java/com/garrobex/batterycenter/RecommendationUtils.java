/*
 * Reads power-related device settings and rates each one as a green, yellow or red level. It then
 * packs that level into a Bundle with title, description and info string resource IDs and an
 * Intent that opens the matching settings screen. getRecommendationDetails is the entry point: it
 * switches on a RECOMMENDATION_TYPE_* id and calls one recommend* check. getRecommendationIcon
 * turns the resulting level into a drawable. Each check starts at GREEN and moves to RED or YELLOW
 * only when it finds a problem, so a settings read that throws leaves the result GREEN.
 */
package com.garrobex.batterycenter;

import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.DrawableRes;
import android.util.Log;

import com.garrobex.batterycenter.settings.SettingsActivity;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A class that contains static methods for generating battery recommendations
 * for users.
 */
public class RecommendationUtils {

    private static final String TAG = "RecommendationUtils";

    /**
     * Recommendation levels and categories.
     */
    public static final int RECOMMENDATION_GREEN = 1;
    /**
     * YELLOW is produced only by recommendRapidDrainApp; every other check in this class returns
     * GREEN or RED.
     */
    public static final int RECOMMENDATION_YELLOW = 2;
    public static final int RECOMMENDATION_RED = 3;
    /**
     * These three values continue the numbering of the levels above, but no check in this class
     * returns them; passed to getRecommendationIcon they fall through to the default red icon.
     */
    public static final int RECOMMENDATION_AUTORUN = 4;
    public static final int RECOMMENDATION_MEMORY = 5;
    public static final int RECOMMENDATION_APP_GAMES = 6;

    /**
     * Default screen brightness constants for comparison.
     */
    private static final int DEFAULT_BRIGHTNESS_LEVEL = 102;

    /**
     * This is the baseline for the auto-brightness adjustment and also the default returned when
     * that setting is absent, so a missing key reads as not raised.
     */
    private static final float DEFAULT_ADAPTIVE_BRIGHTNESS_LEVEL = 0;

    /**
     * Screen-off timeout baseline in milliseconds, that is 30 seconds; any longer timeout is
     * flagged.
     */
    private static final long DEFAULT_SCREEN_TIMEOUT = 30000;

    /**
     * Settings.System key read as a float in recommendBrightnessLevel; its value only matters when
     * adaptive brightness is on.
     */
    public static final String SCREEN_AUTO_BRIGHTNESS_ADJ = "screen_auto_brightness_adj";

    /**
     * Settings.Global value for low power mode feature
     */
    public static final String LOW_POWER_MODE_TRIGGER_LEVEL = "low_power_trigger_level";

    private static final String SETTINGS_PACKAGE_NAME = "com.android.settings";

    /**
     * Activity class name sent in the SETTINGS_CLASS_NAME extra of the battery optimization
     * Intent.
     */
    private static final String SETTINGS_BATTERY_OPTIMIZATION_CLASS_NAME = "com.android.settings.Settings$HighPowerApplicationsActivity";

    /**
     * The recommendation types handled by getRecommendationDetails.
     */

    public static final int RECOMMENDATION_TYPE_PACKAGE_CONFIG_LIST = 0;
    /**
     * These are the ids switched on in getRecommendationDetails; PACKAGE_CONFIG_LIST, MEMORY and
     * AUTO_RUN_APPS have no case there, so they yield an empty Bundle.
     */
    public static final int RECOMMENDATION_TYPE_BRIGHTNESS_LEVEL = 1;
    public static final int RECOMMENDATION_TYPE_BRIGHTNESS_ADAPTIVE = 2;
    public static final int RECOMMENDATION_TYPE_SCREEN_TIMEOUT = 3;
    public static final int RECOMMENDATION_TYPE_LOCATION_MODE = 4;
    public static final int RECOMMENDATION_TYPE_LIVE_WALLPAPER = 5;
    public static final int RECOMMENDATION_TYPE_BATTERY_SAVER = 6;
    public static final int RECOMMENDATION_TYPE_BATTERY_OPTIMIZATION = 7;
    public static final int RECOMMENDATION_TYPE_RAPID_DRAIN = 8;
    public static final int RECOMMENDATION_TYPE_MEMORY = 9;
    public static final int RECOMMENDATION_TYPE_AUTO_RUN_APPS = 10;

    /**
     * Settings for the Intents of each recommendation.
     */
    private static final String SETTINGS_FRAGMENT_ARGS_KEY = ":settings:fragment_args_key";
    /**
     * Extra that carries SETTINGS_BATTERY_OPTIMIZATION_CLASS_NAME to the manage-applications
     * screen.
     */
    private static final String SETTINGS_CLASS_NAME = "classname";
    /**
     * Extra that carries the localized title for that screen.
     */
    private static final String SETTINGS_SHOW_FRAGMENT_TITLE = ":settings:show_fragment_title";
    /**
     * Preference names sent under SETTINGS_FRAGMENT_ARGS_KEY, one per display or location Intent.
     */
    private static final String SETTINGS_ARGS_BRIGHTNESS = "brightness";
    private static final String SETTINGS_ARGS_AUTO_BRIGHTNESS = "auto_brightness";
    private static final String SETTINGS_ARGS_SCREEN_TIMEOUT = "screen_timeout";
    private static final String SETTINGS_ARGS_WALLPAPER = "wallpaper";
    private static final String SETTINGS_ARGS_LOCATION_MODE = "location_mode";

    /**
     * Returns RED when brightness is above the baseline for whichever brightness mode is active,
     * otherwise GREEN.
     */
    public static int recommendBrightnessLevel(Context context) {

        int recommendedLevel = RECOMMENDATION_GREEN;

        try {
            ContentResolver resolver = context.getContentResolver();
            // getInt without a default throws SettingNotFoundException if the key is absent; the
            // catch below then keeps GREEN.
            int mode = Settings.System.getInt(resolver,
                    Settings.System.SCREEN_BRIGHTNESS_MODE);
            int level = Settings.System.getInt(resolver,
                    Settings.System.SCREEN_BRIGHTNESS);
            // The float getter takes a default, so a missing adjustment key reads as 0 and cannot
            // by itself give RED.
            float adjustment = Settings.System.getFloat(resolver,
                    SCREEN_AUTO_BRIGHTNESS_ADJ,
                    DEFAULT_ADAPTIVE_BRIGHTNESS_LEVEL);

            // && binds tighter than ||, so this reads as (manual and level above 102) or
            // (automatic and adjustment above 0). For example, manual at 150 gives RED, manual at
            // exactly 102 stays GREEN, and automatic with adjustment 0.3 gives RED.
            if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
                    && level > DEFAULT_BRIGHTNESS_LEVEL
                    || mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
                    && adjustment > DEFAULT_ADAPTIVE_BRIGHTNESS_LEVEL) {
                recommendedLevel = RECOMMENDATION_RED;
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to get screen brightness level recommendation: "
                    + e);
        }

        return recommendedLevel;
    }

    /**
     * Flags RED whenever adaptive brightness is not on, which includes manual mode; an unreadable
     * mode leaves GREEN.
     */
    public static int recommendBrightnessAdaptive(Context context) {

        int recommendedLevel = RECOMMENDATION_GREEN;

        try {
            ContentResolver resolver = context.getContentResolver();
            int mode = Settings.System.getInt(resolver,
                    Settings.System.SCREEN_BRIGHTNESS_MODE);

            if (mode != Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                recommendedLevel = RECOMMENDATION_RED;
            }
        } catch (Exception e) {
            Log.e(TAG,
                    "failed to get screen brightness adaptive recommendation: "
                            + e);
        }

        return recommendedLevel;
    }

    /**
     * Compares the screen-off timeout with 30000 ms: 60000 gives RED, while exactly 30000 or 15000
     * stays GREEN.
     */
    public static int recommendScreenTimeout(Context context) {

        int recommendedLevel = RECOMMENDATION_GREEN;

        try {
            ContentResolver resolver = context.getContentResolver();
            // Read as a long to match the millisecond constant; an absent key throws and keeps
            // GREEN.
            long timeout = Settings.System.getLong(resolver,
                    Settings.System.SCREEN_OFF_TIMEOUT);

            if (timeout > DEFAULT_SCREEN_TIMEOUT) {
                recommendedLevel = RECOMMENDATION_RED;
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to get screen timeout recommendation: " + e);
        }

        return recommendedLevel;
    }

    /**
     * Only the off and battery-saving location modes are GREEN; every other mode value, such as
     * high accuracy or sensors only, turns RED.
     */
    public static int recommendLocationMode(Context context) {

        int recommendedLevel = RECOMMENDATION_GREEN;

        try {
            ContentResolver resolver = context.getContentResolver();
            // Settings.Secure is read without a default, so a missing key throws and the result
            // stays GREEN.
            int mode = Settings.Secure.getInt(resolver,
                    Settings.Secure.LOCATION_MODE);

            if (mode != Settings.Secure.LOCATION_MODE_OFF
                    && mode != Settings.Secure.LOCATION_MODE_BATTERY_SAVING) {
                recommendedLevel = RECOMMENDATION_RED;
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to get location mode recommendation: " + e);
        }

        return recommendedLevel;
    }

    /**
     * A non-null WallpaperInfo means a live wallpaper service is set, which turns the result RED;
     * a static image wallpaper leaves GREEN.
     */
    public static int recommendLiveWallpaper(Context context) {

        int recommendedLevel = RECOMMENDATION_GREEN;

        try {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);

            if (wallpaperManager != null && wallpaperManager.getWallpaperInfo() != null) {
                recommendedLevel = RECOMMENDATION_RED;
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to get live wallpaper recommendation: " + e);
        }

        return recommendedLevel;
    }

    public static int recommendBatterySaver(Context context) {

        int recommendedLevel = RECOMMENDATION_GREEN;

        try {
            ContentResolver resolver = context.getContentResolver();
            // The default of 0 means an absent key and an explicit 0 both give RED, while any
            // nonzero trigger level, such as 15, gives GREEN.
            int triggerLevel = Settings.Global.getInt(resolver,
                    LOW_POWER_MODE_TRIGGER_LEVEL, 0);

            if (triggerLevel == 0) {
                recommendedLevel = RECOMMENDATION_RED;
            }

        } catch (Exception e) {
            Log.e(TAG, "failed to get battery saver recommendation: " + e);
        }

        return recommendedLevel;
    }

    /**
     * Reaches the device idle controller through reflection on hidden platform classes and fetches
     * two lists: the full-power whitelist and the system-only whitelist. It flags RED as soon as
     * one whitelisted package is not a system entry. Any failure along the reflective chain lands
     * in the catch and leaves GREEN.
     */
    public static int recommendBatteryOptimization(Context context) {

        int recommendedLevel = RECOMMENDATION_GREEN;

        try {
            Class<?> serviceManagerClass = Class
                    .forName("android.os.ServiceManager");
            Method getServiceMethod = serviceManagerClass.getMethod(
                    "getService", String.class);
            // Static invoke with a null receiver fetches the binder registered under the name
            // deviceidle.
            IBinder iBinder = (IBinder) getServiceMethod.invoke(null,
                    "deviceidle");
            Class<?> deviceIdleServiceClass = Class
                    .forName("android.os.IDeviceIdleController$Stub");
            Method asInterfaceMethod = deviceIdleServiceClass.getMethod(
                    "asInterface", IBinder.class);
            // asInterface wraps the raw binder in a proxy object, and the whitelist methods below
            // are invoked on that proxy.
            Object deviceIdleServiceObject = asInterfaceMethod.invoke(null,
                    iBinder);
            Class<?> deviceIdleControllerClass = Class
                    .forName("android.os.IDeviceIdleController");
            Method getFullPowerWhitelistMethod = deviceIdleControllerClass
                    .getMethod("getFullPowerWhitelist");
            // The reflective call returns a String array; Arrays.asList gives a fixed-size view
            // that is only iterated and searched.
            List<String> packages = Arrays
                    .asList((String[]) getFullPowerWhitelistMethod
                            .invoke(deviceIdleServiceObject));
            Method getSystemPowerWhitelistMethod = deviceIdleControllerClass
                    .getMethod("getSystemPowerWhitelist");
            List<String> systemPackages = Arrays
                    .asList((String[]) getSystemPowerWhitelistMethod
                            .invoke(deviceIdleServiceObject));

            // Example: full list {a, b} with system list {a} gives RED on b; a full list equal to
            // the system list, or an empty full list, leaves GREEN.
            for (String packageName : packages) {
                if (systemPackages.contains(packageName)) {
                    // System whitelisted packages are skipped.
                    continue;
                } else {
                    recommendedLevel = RECOMMENDATION_RED;
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to get battery optimization recommendation: "
                    + e);
        }

        return recommendedLevel;
    }

    /**
     * Reads the app's own drain-notification flag rather than a system setting, so this check
     * never throws.
     */
    public static int recommendRapidDrainApp(Context context) {
        // Disabled drain notifications give a YELLOW recommendation
        boolean isEnabled = BatteryCenterApplication.getNotifyBatteryDrainEnabled();
        return isEnabled ? RECOMMENDATION_GREEN : RECOMMENDATION_YELLOW;
    }

    /**
     * Builds the bundle of details shown for a recommendation.
     *
     * @param context
     *            the context for generating recommendation data.
     * @param id
     *            the recommendation type for generating the recommendation
     *            details bundle.
     * @return the bundle containing all of the needed information for
     *         recommendations.
     */
    public static Bundle getRecommendationDetails(Context context, int id) {
        // A new Bundle is created on every call; an id with no case below returns it empty.
        Bundle details = new Bundle();

        // Every case writes the same five keys: the level from the matching recommend* check,
        // three string resource IDs, and a Parcelable Intent for the screen to open.
        switch (id) {
        case RECOMMENDATION_TYPE_BRIGHTNESS_LEVEL:
            details.putInt(
                    "com.garrobex.batterycenter.RECOMMENDATION_RECOMMENDED",
                    recommendBrightnessLevel(context));
            details.putInt("com.garrobex.batterycenter.RECOMMENDATION_TITLE",
                    R.string.recommend_brightness_level_title);
            details.putInt("com.garrobex.batterycenter.RECOMMENDATION_DESCRIPTION",
                    R.string.recommend_brightness_level_description);
            details.putInt("com.garrobex.batterycenter.RECOMMENDATION_INFO",
                    R.string.recommend_brightness_level_info);
            // The fragment-args extra names the preference within the display settings screen; the
            // display cases differ only in this value.
            details.putParcelable(
                    "com.garrobex.batterycenter.RECOMMENDATION_INTENT",
                    new Intent(Settings.ACTION_DISPLAY_SETTINGS).putExtra(
                            SETTINGS_FRAGMENT_ARGS_KEY,
                            SETTINGS_ARGS_BRIGHTNESS));
            break;

        case RECOMMENDATION_TYPE_BRIGHTNESS_ADAPTIVE:
            details.putInt(
                    "com.garrobex.batterycenter.RECOMMENDATION_RECOMMENDED",
                    recommendBrightnessAdaptive(context));
            details.putInt("com.garrobex.batterycenter.RECOMMENDATION_TITLE",
                    R.string.recommend_brightness_adaptive_title);
            details.putInt("com.garrobex.batterycenter.RECOMMENDATION_DESCRIPTION",
                    R.string.recommend_brightness_adaptive_description);
            details.putInt("com.garrobex.batterycenter.RECOMMENDATION_INFO",
                    R.string.recommend_brightness_adaptive_info);
            details.putParcelable(
                    "com.garrobex.batterycenter.RECOMMENDATION_INTENT",
                    new Intent(Settings.ACTION_DISPLAY_SETTINGS).putExtra(
                            SETTINGS_FRAGMENT_ARGS_KEY,
                            SETTINGS_ARGS_AUTO_BRIGHTNESS));
            break;

        case RECOMMENDATION_TYPE_SCREEN_TIMEOUT:
            details.putInt(
                    "com.garrobex.batterycenter.RECOMMENDATION_RECOMMENDED",
                    recommendScreenTimeout(context));
            details.putInt("com.garrobex.batterycenter.RECOMMENDATION_TITLE",
                    R.string.recommend_screen_timeout_title);
            details.putInt("com.garrobex.batterycenter.RECOMMENDATION_DESCRIPTION",
                    R.string.recommend_screen_timeout_description);
            details.putInt("com.garrobex.batterycenter.RECOMMENDATION_INFO",
                    R.string.recommend_screen_timeout_info);
            details.putParcelable(
                    "com.garrobex.batterycenter.RECOMMENDATION_INTENT",
                    new Intent(Settings.ACTION_DISPLAY_SETTINGS).putExtra(
                            SETTINGS_FRAGMENT_ARGS_KEY,
                            SETTINGS_ARGS_SCREEN_TIMEOUT));
            break;

        case RECOMMENDATION_TYPE_LOCATION_MODE:
            details.putInt(
                    "com.garrobex.batterycenter.RECOMMENDATION_RECOMMENDED",
                    recommendLocationMode(context));
            details.putInt("com.garrobex.batterycenter.RECOMMENDATION_TITLE",
                    R.string.recommend_location_mode_title);
            details.putInt("com.garrobex.batterycenter.RECOMMENDATION_DESCRIPTION",
                    R.string.recommend_location_mode_description);
            details.putInt("com.garrobex.batterycenter.RECOMMENDATION_INFO",
                    R.string.recommend_location_mode_info);
            details.putParcelable(
                    "com.garrobex.batterycenter.RECOMMENDATION_INTENT",
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                            .putExtra(SETTINGS_FRAGMENT_ARGS_KEY,
                                    SETTINGS_ARGS_LOCATION_MODE));
            break;

        case RECOMMENDATION_TYPE_LIVE_WALLPAPER:
            details.putInt(
                    "com.garrobex.batterycenter.RECOMMENDATION_RECOMMENDED",
                    recommendLiveWallpaper(context));
            details.putInt("com.garrobex.batterycenter.RECOMMENDATION_TITLE",
                    R.string.recommend_live_wallpaper_title);
            details.putInt("com.garrobex.batterycenter.RECOMMENDATION_DESCRIPTION",
                    R.string.recommend_live_wallpaper_description);
            details.putInt("com.garrobex.batterycenter.RECOMMENDATION_INFO",
                    R.string.recommend_live_wallpaper_info);
            details.putParcelable(
                    "com.garrobex.batterycenter.RECOMMENDATION_INTENT",
                    new Intent(Settings.ACTION_DISPLAY_SETTINGS).putExtra(
                            SETTINGS_FRAGMENT_ARGS_KEY,
                            SETTINGS_ARGS_WALLPAPER));
            break;

        case RECOMMENDATION_TYPE_BATTERY_SAVER:
            details.putInt(
                    "com.garrobex.batterycenter.RECOMMENDATION_RECOMMENDED",
                    recommendBatterySaver(context));
            details.putInt("com.garrobex.batterycenter.RECOMMENDATION_TITLE",
                    R.string.recommend_battery_saver_title);
            details.putInt("com.garrobex.batterycenter.RECOMMENDATION_DESCRIPTION",
                    R.string.recommend_battery_saver_description);
            details.putInt("com.garrobex.batterycenter.RECOMMENDATION_INFO",
                    R.string.recommend_battery_saver_info);
            // No extra is added here; the Intent opens the battery saver settings screen as is.
            details.putParcelable(
                    "com.garrobex.batterycenter.RECOMMENDATION_INTENT",
                    new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS));
            break;

        case RECOMMENDATION_TYPE_BATTERY_OPTIMIZATION:
            details.putInt(
                    "com.garrobex.batterycenter.RECOMMENDATION_RECOMMENDED",
                    recommendBatteryOptimization(context));
            details.putInt("com.garrobex.batterycenter.RECOMMENDATION_TITLE",
                    R.string.recommend_battery_optimization_title);
            details.putInt("com.garrobex.batterycenter.RECOMMENDATION_DESCRIPTION",
                    R.string.recommend_battery_optimization_description);
            details.putInt("com.garrobex.batterycenter.RECOMMENDATION_INFO",
                    R.string.recommend_battery_optimization_info);
            // Uses the manage-applications action with two extras: a title resolved now through
            // context.getString, and the class-name extra naming the high-power applications
            // activity.
            details.putParcelable(
                    "com.garrobex.batterycenter.RECOMMENDATION_INTENT",
                    new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS)
                            .putExtra(
                                    SETTINGS_SHOW_FRAGMENT_TITLE,
                                    context.getString(R.string.recommend_battery_optimization_settings_title))
                            .putExtra(SETTINGS_CLASS_NAME,
                                    SETTINGS_BATTERY_OPTIMIZATION_CLASS_NAME));
            break;

        case RECOMMENDATION_TYPE_RAPID_DRAIN:
            details.putInt(
                    "com.garrobex.batterycenter.RECOMMENDATION_RECOMMENDED",
                    recommendRapidDrainApp(context));
            details.putInt("com.garrobex.batterycenter.RECOMMENDATION_TITLE",
                    R.string.recommend_battery_rapid_drain_title);
            details.putInt("com.garrobex.batterycenter.RECOMMENDATION_DESCRIPTION",
                    R.string.recommend_battery_rapid_drain_description);
            details.putInt("com.garrobex.batterycenter.RECOMMENDATION_INFO",
                    R.string.recommend_battery_rapid_drain_info);
            // Unlike the other cases, this Intent is explicit and opens the app's own
            // SettingsActivity.
            details.putParcelable(
                    "com.garrobex.batterycenter.RECOMMENDATION_INTENT",
                    new Intent(context, SettingsActivity.class));
            break;
        }

        return details;
    }

    /**
     * Given a recommendation level, return the icon that needs to be used.
     *
     * @param id
     *            the level of the recommendation.
     * @return the resource ID of the drawable icon.
     */
    public static @DrawableRes int getRecommendationIcon(int id) {
        int icon;

        switch (id) {
        case RECOMMENDATION_GREEN:
            icon = R.drawable.ic_confirmed_36dp;
            break;
        case RECOMMENDATION_YELLOW:
            icon = R.drawable.ic_pc_yellow_battery_notification_24dp;
            break;
        // RED and every other value, including the category constants 4 to 6, share the
        // unconfirmed icon.
        case RECOMMENDATION_RED:
        default:
            icon = R.drawable.ic_unconfirmed_36dp;
            break;
        }

        return icon;
    }
}
