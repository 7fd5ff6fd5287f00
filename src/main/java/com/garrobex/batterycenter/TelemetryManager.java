/*
 * Keeps one process-wide telemetry setup for the app and sends named custom events through the DDT
 * framework. `init` must run first: its constructor starts DDT and stores the client info and
 * version in static fields. Until then, `sendEvent` and `sendAppEvent` silently drop every event.
 * Each send method maps an enum constant to a fixed event name, creates a `CustomEventBuilder`
 * bound to the shared client info and adds optional attributes. It then hands the builder to
 * `buildAndSendEvent`, which stamps the version, builds and sends the event, and logs failures
 * instead of throwing them.
 */
package com.garrobex.batterycenter;

import android.app.Application;
import android.os.RemoteException;

import com.garrobex.ddt.telemetry.ClientInfo;
import com.garrobex.ddt.telemetry.CustomEventBuilder;
import com.garrobex.ddt.telemetry.exceptions.EventValidationException;
import com.garrobex.ddt.uapi.DDT;
import com.garrobex.util.Log;

/**
 * Wrapper class encapsulating one instance of DDT framework in the application
 */
public class TelemetryManager {
    /**
     * Log tag for every debug and warning message written by this class.
     */
    private static final String TAG = TelemetryManager.class.getSimpleName();

    // Values for DDT events
    private static final String APPLICATION_LAUNCHED_STR = "ApplicationLaunched";
    /**
     * These strings are passed to `CustomEventBuilder` as the event names, so changing a value
     * changes the name of the event that is sent, not just a local label.
     */
    private static final String APPLICATION_RECOMMEND_POSTED_STR = "ApplicationRecommendPosted";
    private static final String RECOMMEND_LIST_SELECTED_STR = "RecommendListSelected";
    private static final String NOTIFY_BATTERY_DRAIN_ON_STR = "NotifyBatteryDrainOn";
    private static final String NOTIFY_BATTERY_DRAIN_OFF_STR = "NotifyBatteryDrainOff";
    private static final String NOTIFY_BATTERY_DRAIN_THRESHOLD_CHANGED_STR = "NotifyBatteryDrainThresholdChanged";
    private static final String REMIND_BATTERY_CHARGING_ON_STR = "RemindBatteryChargingOn";
    private static final String REMIND_BATTERY_CHARGING_OFF_STR = "RemindBatteryChargingOff";
    private static final String REMIND_BATTERY_CHARGING_IGNORE_STR = "RemindBatteryChargingIgnore";
    private static final String REMIND_BATTERY_CHARGING_RESUME_STR = "RemindBatteryChargingResume";
    private static final String REMIND_BATTERY_CHARGING_THRESHOLD_CHANGED_STR = "RemindBatteryChargingThresholdChanged";
    private static final String TOTAL_MEMORY_NOTIFICATION_ON_STR = "TotalMemoryNotificationOn";
    private static final String TOTAL_MEMORY_NOTIFICATION_OFF_STR = "TotalMemoryNotificationOff";

    /**
     * Event names used only by `sendAppEvent`, one per `TelemetryAppEvent` constant.
     */
    private static final String APP_CONFIG_ADDED_STR = "AppConfigAdded";
    private static final String APP_CONFIG_REMOVED_STR = "AppConfigRemoved";
    private static final String APP_CONFIG_ON_STR = "AppConfigOn";
    private static final String APP_CONFIG_OFF_STR = "AppConfigOff";
    private static final String APP_ADV_CONFIG_ON_STR = "AppAdvConfigOn";
    private static final String APP_ADV_CONFIG_OFF_STR = "AppAdvConfigOff";
    private static final String APP_CONFIG_MODE_CHANGED_STR = "AppConfigModeChanged";
    private static final String APP_RECOMMENDATION_POSTED_STR = "AppRecommendationPosted";
    private static final String APP_RECOMMENDATION_SELECTED_STR = "AppRecommendationSelected";
    /**
     * These three names are sent exactly as written, so any edit to the spelling changes the
     * emitted event name.
     */
    private static final String APP_FOREGROUND_MEMORY_DETECTED_STR = "AppForegroundMemoryNotificationDeteced";
    private static final String APP_BACKGROUND_MEMORY_DETECTED_STR = "AppBackgroundMemoryNotificationDeteced";
    private static final String APP_UNDETERMINED_MEMORY_DETECTED_STR = "AppUndeterminedMemoryNotificationDeteced";

    // Values for accompanying extra keys
    public static final String RECOMMENDATION_TITLE_KEY = "recommendation_title";
    /**
     * Public attribute keys that callers pass as `extra_info`, paired with a value in
     * `extra_string`.
     */
    public static final String APP_CONFIG_MODE_KEY = "app_config_mode";
    public static final String APP_MEMORY_DETECTED_TITLE_KEY = "app_memory_detected_title";
    public static final String REASON = "reason";
    public static final String THRESHOLD_KEY = "threshold";

    /**
     * Application name given to `ClientInfo` together with the version, identifying this app on
     * every event.
     */
    private static final String CCL_APPLICATION_NAME = "com_garrobex_batterycenter";
    /**
     * Attribute key under which `buildAndSendEvent` adds the stored version to every event.
     */
    private static final String ATTRIBUTE_APP_VERSION = "app_version";
    private static final String ATTRIBUTE_EXTRA_INFO = "extra_info";
    /**
     * Attribute key under which `sendAppEvent` records the app name on every app event.
     */
    private static final String ATTRIBUTE_CONFIG_APP_NAME = "config_app_name";


    /**
     * Singleton reference whose only role in this code is letting `init` tell whether setup has
     * already run; the instance itself holds no fields.
     */
    private static TelemetryManager sTelemetryManager = null;

    /**
     * Null until the constructor runs, and the send methods check it to drop events sent before
     * `init`.
     */
    private static ClientInfo sClientInfo;

    /**
     * Version string stamped on every event, set once by the constructor.
     */
    private static String sVersion;

    /**
     * The list of telemetry events common to the application
     */
    public enum TelemetryEvent {
        /**
         * General app events; `sendEvent` maps each constant here to exactly one event name
         * string.
         */
        APPLICATION_LAUNCHED,
        RECOMMENDATION_POSTED,
        RECOMMENDATION_LIST_SELECTED,
        NOTIFY_BATTERY_DRAIN_ON,
        NOTIFY_BATTERY_DRAIN_OFF,
        NOTIFY_BATTERY_DRAIN_THRESHOLD_CHANGED,
        REMIND_BATTERY_CHARGING_ON,
        REMIND_BATTERY_CHARGING_OFF,
        REMIND_BATTERY_CHARGING_IGNORE,
        REMIND_BATTERY_CHARGING_RESUME,
        REMIND_BATTERY_CHARGING_THRESHOLD_CHANGED,
        MEMORY_NOTIFICATION_SETTING_ON,
        MEMORY_NOTIFICATION_SETTING_OFF
    }

    /**
     * The list of telemetry events for app configuration changes
     */
    public enum TelemetryAppEvent {
        /**
         * Per-app configuration events; `sendAppEvent` maps each constant to one event name and
         * always attaches the app name.
         */
        APP_CONFIG_ADDED,
        APP_CONFIG_REMOVED,
        APP_CONFIG_ON,
        APP_CONFIG_OFF,
        APP_ADV_CONFIG_ON,
        APP_ADV_CONFIG_OFF,
        APP_CONFIG_MODE_CHANGED,
        APP_RECOMMENDATION_POSTED,
        APP_RECOMMENDATION_SELECTED,
        APP_FOREGROUND_MEMORY_DETECTED,
        APP_BACKGROUND_MEMORY_DETECTED,
        APP_UNDETERMINED_MEMORY_DETECTED
    }

    /**
     * Wrapper method to create and initialize the TelemetryManager
     *
     * @param version Version number.
     * @param context Context.
     */
    public static synchronized void init(Application context, String version) {
        // Because `init` is `synchronized` and checks for null, only the first call creates the
        // manager; later calls, even with a different version, change nothing.
        if (sTelemetryManager == null) {
            sTelemetryManager = new TelemetryManager(context, version);
        }
    }

    /**
     * TelemetryManager constructor.
     *
     * @param version Version number.
     * @param context Context.
     */
    private TelemetryManager(Application context, String version) {
        // A `RuntimeException` from `DDT.init` is logged and swallowed, so construction continues
        // and `sClientInfo` is still set, meaning later sends are still attempted.
        try {
            // Initialize DDT framework
            DDT.init(context);
        } catch (RuntimeException r) {
            Log.d(TAG, "Failed to initialize DDT. " + r.getMessage());
        }
        // The static fields are assigned here rather than at declaration, so the static send
        // methods only see real values after `init` has run.
        sVersion = version;
        sClientInfo = new ClientInfo(CCL_APPLICATION_NAME, sVersion);
    }

    /**
     * Builds and sends the CCL event.
     *
     * @param eventBuilder The CCL event builder.
     */
    private static void buildAndSendEvent(CustomEventBuilder eventBuilder) {
        // A null builder is ignored without logging.
        if (eventBuilder != null) {
            // The version is added here, before `build`, so both send methods share it and it is
            // part of the event that gets validated.
            eventBuilder.setAttribute(ATTRIBUTE_APP_VERSION, sVersion);
            try {
                // `build` must run before `sendEvent`. A `RemoteException` or
                // `EventValidationException` is logged at debug level and swallowed, so callers
                // never learn that an event was lost.
                eventBuilder.build();
                eventBuilder.sendEvent();
            } catch (RemoteException e) {
                Log.d(TAG, "Could not send telemetry event using CustomEventBuilder. " + e.getMessage());
            } catch (EventValidationException v) {
                Log.d(TAG, "Could not validate telemetry event, code: " + v.getErrorCode());
            }
        }
    }

    /**
     * Builds and sends the CCL event identified by the {@TelemetryEvent} enum type.
     *
     * @param type         The {@TelemetryEvent} indicating the event type
     * @param extra_info   An optional String representing the name of the accompanying extra information or null
     * @param extra_string An optional String representing the value of the accompanying extra information or null
     */
    public static void sendEvent(TelemetryEvent type, String extra_info, String extra_string) {
        // Events sent before `init` are dropped without any log line.
        if (sClientInfo != null) {
            CustomEventBuilder eventBuilder;
            // This debug line is written before the type is checked, so it also appears for types
            // that end up unsent.
            Log.d(TAG, "sendEvent type " + type + " " + extra_info + ": " + extra_string);

            // Verify input event type and use a CCL event name
            switch (type) {
                // Each case picks the matching name constant; note that the two memory-setting
                // constants map to names beginning with TotalMemory.
                case APPLICATION_LAUNCHED:
                    eventBuilder = new CustomEventBuilder(sClientInfo, APPLICATION_LAUNCHED_STR);
                    break;
                case RECOMMENDATION_POSTED:
                    eventBuilder = new CustomEventBuilder(sClientInfo, APPLICATION_RECOMMEND_POSTED_STR);
                    break;
                case RECOMMENDATION_LIST_SELECTED:
                    eventBuilder = new CustomEventBuilder(sClientInfo, RECOMMEND_LIST_SELECTED_STR);
                    break;
                case NOTIFY_BATTERY_DRAIN_ON:
                    eventBuilder = new CustomEventBuilder(sClientInfo, NOTIFY_BATTERY_DRAIN_ON_STR);
                    break;
                case NOTIFY_BATTERY_DRAIN_OFF:
                    eventBuilder = new CustomEventBuilder(sClientInfo, NOTIFY_BATTERY_DRAIN_OFF_STR);
                    break;
                case NOTIFY_BATTERY_DRAIN_THRESHOLD_CHANGED:
                    eventBuilder = new CustomEventBuilder(sClientInfo, NOTIFY_BATTERY_DRAIN_THRESHOLD_CHANGED_STR);
                    break;
                case REMIND_BATTERY_CHARGING_ON:
                    eventBuilder = new CustomEventBuilder(sClientInfo, REMIND_BATTERY_CHARGING_ON_STR);
                    break;
                case REMIND_BATTERY_CHARGING_OFF:
                    eventBuilder = new CustomEventBuilder(sClientInfo, REMIND_BATTERY_CHARGING_OFF_STR);
                    break;
                case REMIND_BATTERY_CHARGING_IGNORE:
                    eventBuilder = new CustomEventBuilder(sClientInfo, REMIND_BATTERY_CHARGING_IGNORE_STR);
                    break;
                case REMIND_BATTERY_CHARGING_RESUME:
                    eventBuilder = new CustomEventBuilder(sClientInfo, REMIND_BATTERY_CHARGING_RESUME_STR);
                    break;
                case REMIND_BATTERY_CHARGING_THRESHOLD_CHANGED:
                    eventBuilder = new CustomEventBuilder(sClientInfo, REMIND_BATTERY_CHARGING_THRESHOLD_CHANGED_STR);
                    break;
                case MEMORY_NOTIFICATION_SETTING_ON:
                    eventBuilder = new CustomEventBuilder(sClientInfo, TOTAL_MEMORY_NOTIFICATION_ON_STR);
                    break;
                case MEMORY_NOTIFICATION_SETTING_OFF:
                    eventBuilder = new CustomEventBuilder(sClientInfo, TOTAL_MEMORY_NOTIFICATION_OFF_STR);
                    break;
                // Reached only if a constant is added to `TelemetryEvent` without a case here. The
                // event is then warned about and not sent. A null `type` throws
                // `NullPointerException` at the switch, as Java does for a null enum.
                default:
                    Log.w(TAG, "unknown TelemetryEvent type");
                    return;
            }

            // Set the extra information
            if (extra_info != null && extra_string != null) {
                eventBuilder.setAttribute(extra_info, extra_string);
            }
            // The version attribute and the build-and-send step are left to the shared helper.
            buildAndSendEvent(eventBuilder);
        }
    }

    /**
     * Builds and sends the CCL event identified by the {@TelemetryAppEvent} enum type.
     *
     * @param type         The {@TelemetryAppEvent} indicating the event type
     * @param appName      The application name
     * @param extra_info   An optional String representing the name of the accompanying extra information or null
     * @param extra_string An optional String representing the value of the accompanying extra information or null
     */
    public static void sendAppEvent(TelemetryAppEvent type, String appName, String extra_info, String extra_string) {
        // As in `sendEvent`, nothing happens before `init`, so app events raised early in startup
        // are lost.
        if (sClientInfo != null) {
            CustomEventBuilder eventBuilder;
            // Logged before the type check, including the app name and both extra values as given.
            Log.d(TAG, "sendAppEvent type " + type + " " + appName + " " + extra_info + ": " + extra_string);

            // Verify input event type and use a CCL event name
            switch (type) {
                // Same mapping pattern as `sendEvent`, but drawing on the app-config names.
                case APP_CONFIG_ADDED:
                    eventBuilder = new CustomEventBuilder(sClientInfo, APP_CONFIG_ADDED_STR);
                    break;
                case APP_CONFIG_REMOVED:
                    eventBuilder = new CustomEventBuilder(sClientInfo, APP_CONFIG_REMOVED_STR);
                    break;
                case APP_CONFIG_ON:
                    eventBuilder = new CustomEventBuilder(sClientInfo, APP_CONFIG_ON_STR);
                    break;
                case APP_CONFIG_OFF:
                    eventBuilder = new CustomEventBuilder(sClientInfo, APP_CONFIG_OFF_STR);
                    break;
                case APP_ADV_CONFIG_ON:
                    eventBuilder = new CustomEventBuilder(sClientInfo, APP_ADV_CONFIG_ON_STR);
                    break;
                case APP_ADV_CONFIG_OFF:
                    eventBuilder = new CustomEventBuilder(sClientInfo, APP_ADV_CONFIG_OFF_STR);
                    break;
                case APP_CONFIG_MODE_CHANGED:
                    eventBuilder = new CustomEventBuilder(sClientInfo, APP_CONFIG_MODE_CHANGED_STR);
                    break;
                case APP_RECOMMENDATION_POSTED:
                    eventBuilder = new CustomEventBuilder(sClientInfo, APP_RECOMMENDATION_POSTED_STR);
                    break;
                case APP_RECOMMENDATION_SELECTED:
                    eventBuilder = new CustomEventBuilder(sClientInfo, APP_RECOMMENDATION_SELECTED_STR);
                    break;
                case APP_FOREGROUND_MEMORY_DETECTED:
                    eventBuilder = new CustomEventBuilder(sClientInfo, APP_FOREGROUND_MEMORY_DETECTED_STR);
                    break;
                case APP_BACKGROUND_MEMORY_DETECTED:
                    eventBuilder = new CustomEventBuilder(sClientInfo, APP_BACKGROUND_MEMORY_DETECTED_STR);
                    break;
                case APP_UNDETERMINED_MEMORY_DETECTED:
                    eventBuilder = new CustomEventBuilder(sClientInfo, APP_UNDETERMINED_MEMORY_DETECTED_STR);
                    break;
                // Reached only for a `TelemetryAppEvent` constant with no case here; the event is
                // dropped after a warning.
                default:
                    Log.w(TAG, "unknown TelemetryAppEvent type");
                    return;
            }

            // Add the app name
            eventBuilder.setAttribute(ATTRIBUTE_CONFIG_APP_NAME, appName);

            // Set the extra information
            if (extra_info != null && extra_string != null) {
                // Unlike the app name, which was set just above with no null check, this pair is
                // added only when both key and value are non-null.
                eventBuilder.setAttribute(extra_info, extra_string);
            }
            // Every app event carries the app name, any extra pair and then the version added
            // inside the helper.
            buildAndSendEvent(eventBuilder);
        }
    }
}
