/*
 * Holds process-wide static state for the app: the Application instance, the monitoring service
 * and the last battery-status Intent that was broadcast. initializeService wires the analyzer,
 * recorder and notification singletons into the service's three listener lists. The preference
 * getters and setters read and write the default SharedPreferences, taking keys and defaults from
 * resources. Setters also send telemetry, and some broadcast a recommendation-list refresh, rerun
 * contextual analysis or clear stored "do not notify" rows on an AsyncTask. Every static helper
 * dereferences sApplication, so it relies on the constructor having run first.
 */
package com.garrobex.batterycenter;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.garrobex.batterycenter.database.DatabaseHelper;
import com.garrobex.batterycenter.service.BatteryCenterMonitoringService;

/**
 * Manages global application data and constants. Notifies application components when application
 * state changes.
 */
public class BatteryCenterApplication extends Application {
    /**
     * Set in the constructor rather than onCreate, so it is available as soon as the framework
     * creates the Application object, before any component starts.
     */
    private static BatteryCenterApplication sApplication = null;
    /**
     * Stays null until initializeService is called, and getService returns null until then.
     */
    private static BatteryCenterMonitoringService sService = null;
    /**
     * Replaced by each broadcastBatteryStatus call and null before the first one, so callers of
     * getLastBroadcastBatteryStatus must handle null.
     */
    private static Intent sLastBatteryStatus = null;

    // Broadcast intent filter keys
    /**
     * Action Intent Filter key - Battery status changed
     */
    public static final String BATTERY_STATUS_CHANGED = "com.garrobex.batterycenter.BATTERY_STATUS_CHANGED";

    /**
     * Boolean Intent Extra Tag - Is battery charging?
     */
    public static final String EXTRA_CHARGING = "battery_status_charging";

    /**
     * Integer Intent Extra Tag - Battery charging level
     */
    public static final String EXTRA_LEVEL = "battery_status_level";

    /**
     * Long Intent Extra Tag - Time remaining
     */
    public static final String EXTRA_TIME_REMAINING = "battery_status_time_remaining";

    /**
     * Long Intent Extra Tag - Time until the "threshold level" is reached
     */
    public static final String EXTRA_TIME_TO_THRESHOLD = "battery_status_time_to_threshold";

    /**
     * Long Intent Extra Tag - Time until battery is next expected to charge
     */
    public static final String EXTRA_TIME_TO_NEXT_CHARGE = "battery_status_time_to_nextcharge";

    public BatteryCenterApplication() {
        super();
        // Publishes the instance to the static field that every preference helper and background
        // task uses as its Context.
        sApplication = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public static BatteryCenterApplication getApplication() {
        return sApplication;
    }

    public static BatteryCenterMonitoringService getService() {
        return sService;
    }

    /**
     * Each getInstance call except ContextualBatteryAnalyzer's receives the service as its
     * Context. BatteryHistoryRecorder is added to both the level-event and charging-event lists.
     * ContextualBatteryAnalyzer is added to both the charging and level-changed lists.
     */
    public static void initializeService(BatteryCenterMonitoringService service) {
        sService = service;
        sService.addBatteryLevelEventListener(BatteryHistoryRecorder.getInstance(sService));
        sService.addBatteryLevelEventListener(NotificationsDirector.getInstance(sService));
        sService.addChargingEventListener(BatteryHistoryCleaner.getInstance(sService));
        sService.addChargingEventListener(BatteryHistoryRecorder.getInstance(sService));
        sService.addChargingEventListener(ContextualBatteryAnalyzer.getInstance());
        sService.addBatteryLevelChangedEventListener(BatteryDrainAnalyzer.getInstance(sService));
        sService.addBatteryLevelChangedEventListener(MemoryAnalyzer.getInstance(sService));
        sService.addBatteryLevelChangedEventListener(ContextualBatteryAnalyzer.getInstance());
    }

    public static boolean getNotifyBatteryDrainEnabled() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(sApplication);
        // When the key has never been written, the boolean default comes from resources rather
        // than a literal.
        return sharedPref.getBoolean(sApplication.getResources().getString(R.string.notify_battery_drain_enabled_key), sApplication.getResources()
                .getBoolean(R.bool.notify_battery_drain_enabled_default));
    }

    public static void setNotifyBatteryDrainEnabled(boolean value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(sApplication);
        // apply() updates the in-memory preferences at once and writes to disk later, so the level
        // reads below see consistent values.
        sharedPref.edit().putBoolean(sApplication.getResources().getString(R.string.notify_battery_drain_enabled_key), value).apply();

        // Refresh RecommendationList display in UI when this option is enabled/disabled
        sApplication.sendBroadcast(new Intent("com.garrobex.batterycenter.RECOMMENDATION_LIST_CHANGED"));

        if (value) {
            // The telemetry threshold is the stored drain level as a string, for example "10" if
            // the level is 10.
            TelemetryManager.sendEvent(TelemetryManager.TelemetryEvent.NOTIFY_BATTERY_DRAIN_ON, "threshold", String.valueOf(getNotifyBatteryDrainLevel()));
        } else {
            // Clear the "do not notify" settings so that current "excess drain" apps are cleared out
            ClearDrainNotifyPrefsTask task = new ClearDrainNotifyPrefsTask();
            // execute() returns at once, so this method finishes before the database rows are
            // cleared.
            task.execute();

            TelemetryManager.sendEvent(TelemetryManager.TelemetryEvent.NOTIFY_BATTERY_DRAIN_OFF, "threshold", String.valueOf(getNotifyBatteryDrainLevel()));
        }
    }

    public static int getNotifyBatteryDrainLevel() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(sApplication);
        return sharedPref.getInt(sApplication.getResources().getString(R.string.notify_battery_drain_level_key), sApplication.getResources().getInteger(R.integer.notify_battery_drain_level_default));
    }

    public static void setNotifyBatteryDrainLevel(int value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(sApplication);
        sharedPref.edit().putInt(sApplication.getResources().getString(R.string.notify_battery_drain_level_key), value).apply();

        // Reads the value back instead of using the argument. Because apply() updates memory at
        // once, both are the same value.
        TelemetryManager.sendEvent(TelemetryManager.TelemetryEvent.NOTIFY_BATTERY_DRAIN_THRESHOLD_CHANGED, "threshold", String.valueOf(getNotifyBatteryDrainLevel()));
    }

    public static boolean getRemindBatteryChargingEnabled() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(sApplication);
        return sharedPref.getBoolean(sApplication.getResources().getString(R.string.remind_battery_charging_enabled_key), sApplication.getResources()
                .getBoolean(R.bool.remind_battery_charging_enabled_default));
    }

    public static void setRemindBatteryChargingEnabled(boolean value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(sApplication);
        sharedPref.edit().putBoolean(sApplication.getResources().getString(R.string.remind_battery_charging_enabled_key), value).apply();

        if (value) {
            TelemetryManager.sendEvent(TelemetryManager.TelemetryEvent.REMIND_BATTERY_CHARGING_ON, "threshold", String.valueOf(getRemindBatteryChargingLevel()));
            // Turning reminders on lifts an earlier "ignore", with "toggle" as the telemetry
            // reason. That call already reruns the analysis, so startAnalyzing then runs twice on
            // this path.
            if (getRemindBatteryChargingIgnored()) {
                setRemindBatteryChargingIgnored(false, "toggle");
            }
        } else {
            TelemetryManager.sendEvent(TelemetryManager.TelemetryEvent.REMIND_BATTERY_CHARGING_OFF, "threshold", String.valueOf(getRemindBatteryChargingLevel()));
        }

        // Re-run the analysis with the new setting
        ContextualBatteryAnalyzer.startAnalyzing();
    }

    public static boolean getRemindBatteryChargingIgnored() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(sApplication);
        return sharedPref.getBoolean(sApplication.getResources().getString(R.string.remind_battery_charging_ignored_key), sApplication.getResources()
                .getBoolean(R.bool.remind_battery_charging_ignored_default));
    }

    /**
     * eventReason only tags the telemetry event, with values such as "toggle" or "seekbar" from
     * the setters here.
     */
    public static void setRemindBatteryChargingIgnored(boolean value, String eventReason) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(sApplication);
        sharedPref.edit().putBoolean(sApplication.getResources().getString(R.string.remind_battery_charging_ignored_key), value).apply();

        if (value) {
            TelemetryManager.sendEvent(TelemetryManager.TelemetryEvent.REMIND_BATTERY_CHARGING_IGNORE, "reason", eventReason);
        } else {
            TelemetryManager.sendEvent(TelemetryManager.TelemetryEvent.REMIND_BATTERY_CHARGING_RESUME, "reason", eventReason);
        }

        // Re-run the analysis with the new setting
        ContextualBatteryAnalyzer.startAnalyzing();
    }

    public static int getRemindBatteryChargingLevel() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(sApplication);
        return sharedPref.getInt(sApplication.getResources().getString(R.string.remind_battery_charging_level_key), sApplication.getResources()
                .getInteger(R.integer.remind_battery_charging_level_default));
    }

    public static void setRemindBatteryChargingLevel(int value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(sApplication);
        sharedPref.edit().putInt(sApplication.getResources().getString(R.string.remind_battery_charging_level_key), value).apply();

        TelemetryManager.sendEvent(TelemetryManager.TelemetryEvent.REMIND_BATTERY_CHARGING_THRESHOLD_CHANGED, "threshold", String.valueOf(getRemindBatteryChargingLevel()));
        // Moving the level clears any "ignore" so that reminders resume at the new threshold. The
        // reason reported is "seekbar".
        if (getRemindBatteryChargingIgnored()) {
            setRemindBatteryChargingIgnored(false, "seekbar");
        }

        // Re-run the analysis with the new setting
        ContextualBatteryAnalyzer.startAnalyzing();
    }

    public static boolean getNotifyMemoryDrainEnabled() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(sApplication);
        // The preference key and the resource default follow different names,
        // notifications_memory_enabled_key and notification_memory_enabled_default, so renaming
        // one does not affect the other.
        return sharedPref.getBoolean(sApplication.getResources().getString(R.string.notifications_memory_enabled_key), sApplication.getResources()
                .getBoolean(R.bool.notification_memory_enabled_default));
    }

    public static void setNotifyMemoryDrainEnabled(boolean value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(sApplication);
        sharedPref.edit().putBoolean(sApplication.getResources().getString(R.string.notifications_memory_enabled_key), value).apply();

        // Refresh RecommendationList display in UI when this option is enabled/disabled
        sApplication.sendBroadcast(new Intent("com.garrobex.batterycenter.RECOMMENDATION_LIST_CHANGED"));

        if (value) {
            // This event carries no key or value; both are passed as null.
            TelemetryManager.sendEvent(TelemetryManager.TelemetryEvent.MEMORY_NOTIFICATION_SETTING_ON, null, null);
        } else {
            // Clear the "do not notify" settings so that current "excess memory" apps are cleared out
            ClearMemoryNotifyPrefsTask task = new ClearMemoryNotifyPrefsTask();
            // Clears the memory entries in the background, as the drain path does, before the
            // telemetry is sent.
            task.execute();
            TelemetryManager.sendEvent(TelemetryManager.TelemetryEvent.MEMORY_NOTIFICATION_SETTING_OFF, null, null);
        }
    }

    public static Intent getLastBroadcastBatteryStatus() {
        return sLastBatteryStatus;
    }

    /**
     * Creates and sends the Intent to Broadcast the battery status. Populates the intent
     * with the charging state, battery level, time remaining, time to threshold and time to next charge.
     */
    public static void broadcastBatteryStatus(boolean isCharging, int batteryLevel, long timeRemaining, long timeToThreshold, long timeToNextCharge) {

        // For example, broadcastBatteryStatus(true, 80, a, b, c) yields an Intent with action
        // BATTERY_STATUS_CHANGED, EXTRA_CHARGING true, EXTRA_LEVEL 80 and the three longs under
        // their time extras.
        sLastBatteryStatus = new Intent(BATTERY_STATUS_CHANGED)
                .putExtra(EXTRA_CHARGING, isCharging)
                .putExtra(EXTRA_LEVEL, batteryLevel)
                .putExtra(EXTRA_TIME_REMAINING, timeRemaining)
                .putExtra(EXTRA_TIME_TO_THRESHOLD, timeToThreshold)
                .putExtra(EXTRA_TIME_TO_NEXT_CHARGE, timeToNextCharge);

        // The Intent is cached before sending, so a receiver that calls
        // getLastBroadcastBatteryStatus gets this same Intent.
        getApplication().sendBroadcast(sLastBatteryStatus);
    }

    /*
    Clears the stored battery drain "do not notify" entries in the database on a background thread.
     */
    private static class ClearDrainNotifyPrefsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... unused) {

            // Runs on the AsyncTask worker thread and uses the static Application as its Context,
            // so it does not hold a reference to any Activity.
            final DatabaseHelper dbHelper = DatabaseHelper.getInstance(sApplication);
            dbHelper.clearDrainDoNotNotify();

            return null;
        }

    }

    /**
     * Works like ClearDrainNotifyPrefsTask but clears the memory "do not notify" entries.
     * setNotifyMemoryDrainEnabled starts it when the option is turned off.
     */
    private static class ClearMemoryNotifyPrefsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... unused) {

            final DatabaseHelper dbHelper = DatabaseHelper.getInstance(sApplication);
            dbHelper.clearMemoryDoNotNotify();

            return null;
        }

    }

}
