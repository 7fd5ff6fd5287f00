package com.garrobex.batterycenter;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import bb.android.text.format.BbFormatter;

import com.garrobex.batterycenter.database.DatabaseHelper;
import com.garrobex.batterycenter.listener.BatteryLevelChangedEventListener;
import com.garrobex.batterycenter.listener.ChargingEventListener;
import com.garrobex.batterycenter.model.BatteryLevelEvent;
import com.garrobex.batterycenter.model.ChargingEvent;
import com.garrobex.batterycenter.service.BatteryCenterMonitoringService;

import java.util.List;

/**
 * This is main algorithmic class that performs battery level analysis and makes
 * decisions about showing the "Charge reminder" notification
 */
public final class ContextualBatteryAnalyzer implements
        BatteryLevelChangedEventListener, ChargingEventListener {

    public static final String TAG = ContextualBatteryAnalyzer.class.getSimpleName();

    private static ContextualBatteryAnalyzer sInstance = null;

    /**
     * AsyncTask that analyzes current and historic battery usage in order to
     * determine if we need to show notifications
     */
    private static AnalyzeTask sTask = null;

    /**
     * 7 * 24 * 3600 * 1000 = 604,800,000, which fits in an int before widening to long.
     */
    private static final long WEEK_IN_MILISECOND = 7 * 24 * 3600 * 1000;

    /**
     * Gets the shared instance of the ContextualBatteryAnalyzer.
     */
    public static ContextualBatteryAnalyzer getInstance() {
        if (null == sInstance) {
            sInstance = new ContextualBatteryAnalyzer();
        }
        return sInstance;
    }

    /**
     * Private constructor.
     */
    private ContextualBatteryAnalyzer() {
    }

    @Override
    /**
     * Callback when we receive a charging event
     * Override the callback onChargingEvent defined in the interface ChargingEventListener
     * @param event
     * @see com.garrobex.batterycenter.listener.ChargingEventListener#onChargingEvent(com.garrobex.batterycenter.model.ChargingEvent)
     */
    public void onChargingEvent(final ChargingEvent event) {
        // Device was unplugged from power, revive "Charge reminder" feature
        if (ChargingEvent.CHARGER_DISCONNECTED == event.type
                && BatteryCenterApplication.getRemindBatteryChargingIgnored()) {
            // An unplug clears the ignored flag so reminders can be shown again.
            BatteryCenterApplication.setRemindBatteryChargingIgnored(false,
                    "unplug");
        }
        // Analysis runs after every charging event, whatever its type.
        startAnalyzing();
    }

    @Override
    /**
     * Override the callback onBatteryLevelChangedEvent defined in the interface BatteryLevelChangedEventListener
     * @param lastEvent
     * @param event
     * @see com.garrobex.batterycenter.listener.BatteryLevelChangedEventListener#onBatteryLevelChangedEvent(com.garrobex.batterycenter.model.BatteryLevelEvent, com.garrobex.batterycenter.model.BatteryLevelEvent)
     */
    public void onBatteryLevelChangedEvent(final BatteryLevelEvent lastEvent,
            final BatteryLevelEvent event) {
        // Missing events, or a previous event newer than the current one, skip analysis. Equal
        // timestamps are accepted.
        if (null == lastEvent || null == event
                || lastEvent.getTimestamp() > event.getTimestamp()) {
            Log.d(TAG, "Invalid last Battery Level Event");
        } else {
            startAnalyzing();
        }
    }

    /**
     * Examines the given battery charging history and tries to find a long
     * enough charging window.
     *
     * In the charging history this algorithm looks for the sequence
     * CONNECTED -> ... -> DISCONNECTED where the difference between the
     * battery levels at the beginning and the end is not smaller than delta.
     * If the last connect does not have a following disconnect, the battery
     * level at that connect is returned as the second value.
     *
     * @param tsStart
     *            - start of the period for charging history searching
     * @param tsEnd
     *            - end of the period for charging history searching
     * @param delta
     *            - minimum battery level gain of a charging window
     * @param chargingEvents
     *            charging history found in tsStart..tsEnd period
     * @return first charging window found that is not shorter than delta, the
     *         start and battery level of a pending window, or null
     */
    private TwoLongs getChargingWindow(final long tsStart, final long tsEnd,
            final int delta, @NonNull final List<ChargingEvent> chargingEvents) {
        // An empty or inverted range returns null without looking at the list.
        if (tsStart < tsEnd) {
            boolean currentWindowIsSet = false;
            // This start value is only returned once a connect has set currentWindowIsSet.
            long currentWindowStart = tsEnd;
            int currentWindowStartLevel = 0;

            for (int i = 0; i < chargingEvents.size(); i++) {
                final ChargingEvent event = chargingEvents.get(i);
                final long timestamp = event.getTimestamp();
                // The range is half-open: an event at tsStart counts, one at tsEnd does not.
                if (timestamp >= tsStart && timestamp < tsEnd) {
                    // Only the first connect opens a window. Repeated connects before a disconnect
                    // keep the earliest start time and level.
                    if (ChargingEvent.CHARGER_CONNECTED == event.type
                            && !currentWindowIsSet) { // we saw connect and
                                                      // don't have a current
                                                      // window yet
                        currentWindowIsSet = true;
                        currentWindowStart = timestamp;
                        currentWindowStartLevel = event.level;
                    }

                    // A disconnect with no open window is ignored.
                    if (ChargingEvent.CHARGER_DISCONNECTED == event.type
                            && currentWindowIsSet) { // we've reached
                                                     // disconnect and current
                                                     // window is set - there is
                                                     // range
                        currentWindowIsSet = false;
                        // The window closes whether or not it qualifies. With delta 20, a 30 to 45
                        // window (gain 15) is dropped and the scan goes on; a later 40 to 70
                        // window (gain 30) is returned.
                        if ((event.level - currentWindowStartLevel) >= delta) {
                            // The first qualifying window in list order wins, so the result
                            // depends on the list being ordered by time.
                            return new TwoLongs(currentWindowStart, timestamp);
                        }
                    }
                }
            }

            // if the last connect does not have a following disconnect, we just
            // return the level when it happened as the second value
            if (currentWindowIsSet) {
                // Here second holds a battery level, not a timestamp. Callers tell the two apart
                // by checking whether second is greater than 100.
                return new TwoLongs(currentWindowStart, currentWindowStartLevel);
            }
        }

        return null;
    }

    /**
     * Internal class wrapping two longs together as a pair
     */
    static class TwoLongs {
        /**
         * A plain mutable pair; what second means depends on which return in getChargingWindow
         * produced it.
         */
        TwoLongs(final long f, final long s) {
            first = f;
            second = s;
        }

        public long first;

        public long second;
    }

    /**
     * This is an AsyncTask that runs on the background thread and performs
     * analysis of the current and historic battery level data to make a
     * decision whether we need to show "Charge reminder" notification based on
     * the current state and/or user preferences.
     */
    static class AnalyzeTask extends AsyncTask<Context, Void, Void> {

        @Override
        protected Void doInBackground(final Context... params) {
            // The Context params passed to the task are never read; the context comes from the
            // application below.
            final Context context;
            final BatteryCenterMonitoringService service = BatteryCenterApplication
                    .getService();
            // Without the service, no status broadcast is sent; only the notification is
            // cancelled.
            if (null == service) { // service is not running, cancel notifications
                Log.w(TAG, "cancelNotification - service not running");
                cancelNotification();
            } else {
                final boolean charging = service.isCharging();
                final int batteryLevel = service.getBatteryLevel();
                final long timeRemaining = service.getTimeRemaining();

                // we skip the decision if user switched off
                // or ignored "Charge reminder" notification
                if (BatteryCenterApplication.getRemindBatteryChargingEnabled()
                        && !BatteryCenterApplication
                        .getRemindBatteryChargingIgnored()) {
                    // we are already charging, nothing to do, cancel
                    // notifications and notify UI
                    if (charging) {
                        Log.d(TAG, "cancelNotification - charging");
                        cancelNotification();
                        // -1 for timeToThreshold and startOfChargeWindow marks values that were
                        // not computed on this path.
                        BatteryCenterApplication.broadcastBatteryStatus(
                                charging, batteryLevel, timeRemaining, -1, -1);
                    } else if (service.isPowerSaveMode()) {
                        // if power save mode is on we won't show "Charge
                        // reminder" notifications
                        Log.d(TAG,
                                "cancelNotification - power saving mode on");
                        cancelNotification();
                        BatteryCenterApplication.broadcastBatteryStatus(
                                charging, batteryLevel, timeRemaining, -1, -1);
                    } else { // need to decide whether we should show the
                        // reminder

                        // current status is so bad that we should definitely
                        // notify
                        int criticalBatteryLevel = BatteryCenterApplication
                                .getRemindBatteryChargingLevel();
                        // Strictly below the critical level, the reminder is sent without any
                        // forecast or history lookup.
                        if (batteryLevel < criticalBatteryLevel) {
                            Log.d(TAG, "sendNotification - batteryLevel: "
                                    + batteryLevel + " < "
                                    + criticalBatteryLevel);
                            sendNotification(batteryLevel, -1, -1);
                            BatteryCenterApplication.broadcastBatteryStatus(
                                    charging, batteryLevel, timeRemaining, -1,
                                    -1);
                        } else { // battery level is not so low

                            context = BatteryCenterApplication
                                    .getApplication();
                            int maximumBatteryLevel = context.getResources()
                                    .getInteger(
                                            R.integer.remind_battery_charging_level_max);

                            // At or above the configured maximum, no reminder is shown, whatever
                            // the forecast.
                            if (batteryLevel >= maximumBatteryLevel) {
                                // battery level is so high that there is
                                // no point in reminding

                                Log.d(TAG,
                                        "cancelNotification - batteryLevel: "
                                                + batteryLevel + " >= "
                                                + maximumBatteryLevel);
                                cancelNotification();
                                BatteryCenterApplication.broadcastBatteryStatus(
                                        charging, batteryLevel, timeRemaining,
                                        -1, -1);
                            } else { // battery level is not too low but our
                                // algorithm can decide depending on battery
                                // forecast
                                // and charging history patterns

                                final long timeToZero = timeRemaining;
                                // A time remaining of 0 is treated as unknown, not as an empty
                                // battery.
                                if (0 == timeToZero) {
                                    // if timeToZero is 0, it can't be
                                    // calculated, usually because the
                                    // battery level is not changing
                                    Log.d(TAG,
                                            "cancelNotification - batteryLevel: "
                                                    + batteryLevel
                                                    + " not changing.");
                                    cancelNotification();
                                    BatteryCenterApplication.broadcastBatteryStatus(
                                            charging, batteryLevel,
                                            timeRemaining, -1, -1);

                                } else { // time to zero is not 0, we can
                                    // calculate

                                    final long timeToThreshold = ((batteryLevel - criticalBatteryLevel) * timeToZero / batteryLevel);

                                    // timeToThreshold above scales the time to zero by the share
                                    // of charge above the critical level, using integer
                                    // arithmetic. Level 40, critical 20 and 300 min to zero give
                                    // (40 - 20) * 300 / 40 = 150 min.
                                    int remindRange = context.getResources()
                                            .getInteger(
                                                    R.integer.remind_battery_charging_max);
                                    // timeToThreshold and remindRange are compared directly, so
                                    // the resource must use the same unit as getTimeRemaining().
                                    if (timeToThreshold > remindRange) {
                                        // we are too far from critical level,
                                        // no need for notifications at this
                                        // point

                                        Log.d(TAG,
                                                "cancelNotification - too long to notify in "
                                                        + BbFormatter
                                                                .formatShortElapsedTimeRoundingUpToMinutes(
                                                                        context,
                                                                        timeToThreshold));
                                        cancelNotification();
                                        BatteryCenterApplication.broadcastBatteryStatus(
                                                charging, batteryLevel,
                                                timeRemaining, timeToThreshold,
                                                -1);
                                    } else { // we are not far from critical
                                        // level, so we analyze patterns

                                        Log.d(TAG, "Analyzing... batteryLevel "
                                                + batteryLevel
                                                + ", timeToZero: "
                                                + BbFormatter
                                                        .formatShortElapsedTimeRoundingUpToMinutes(
                                                                context,
                                                                timeToZero)
                                                + ", timeToThreshold: "
                                                + BbFormatter
                                                        .formatShortElapsedTimeRoundingUpToMinutes(
                                                                context,
                                                                timeToThreshold));

                                        // read last week charging history
                                        // and see if we can predict a
                                        // charging window
                                        final DatabaseHelper dbHelper = DatabaseHelper
                                                .getInstance(context);
                                        final long now = System
                                                .currentTimeMillis();
                                        final long weekAgo = now
                                                - WEEK_IN_MILISECOND;

                                        // Only the last week of charging history is considered,
                                        // matching the range given to getChargingWindow.
                                        final List<ChargingEvent> chargingEvents = dbHelper
                                                .readChargingHistoryBetween(
                                                        weekAgo, now);
                                        int delta = context
                                                .getResources()
                                                .getInteger(
                                                        R.integer.charging_window_threshold);

                                        // main algorithm is in getChargingWindow
                                        TwoLongs window = ContextualBatteryAnalyzer
                                                .getInstance()
                                                .getChargingWindow(weekAgo, now,
                                                        delta, chargingEvents);

                                        // start of the charging window.
                                        // default is current timestamp if still
                                        // can't find any
                                        long startOfChargeWindow = now;

                                        // if the window's second value is more
                                        // than 100, it is the end timestamp of
                                        // a complete window; otherwise the
                                        // window is still pending and the
                                        // value is the battery level it
                                        // started at
                                        if (null != window) {
                                            // For a complete window, the result is its offset from
                                            // weekAgo, taken as the delay until charging now. A
                                            // window that began at weekAgo + 3 h gives 3 h.
                                            if (window.second > 100) {
                                                // complete window, first ==
                                                // when it started
                                                startOfChargeWindow = window.first
                                                        - weekAgo;
                                            } else { // pending window, check
                                                // the gain since it started
                                                final int startLevel = (int) window.second;

                                                // let's read battery levels
                                                // starting from window.first and
                                                // see if the level rose enough
                                                final List<BatteryLevelEvent> batteryLevels = dbHelper
                                                        .readBatteryHistoryBetween(
                                                                window.first,
                                                                now);
                                                // With no level readings since the pending window
                                                // began, startOfChargeWindow stays at now.
                                                if (!batteryLevels.isEmpty()) {
                                                    // The last reading is taken as the current level,
                                                    // which relies on the list being ordered by time.
                                                    final int endLevel = batteryLevels
                                                            .get(batteryLevels
                                                                    .size() - 1).level;
                                                    // A pending window counts only if the level has
                                                    // already risen by at least delta since it began.
                                                    if ((endLevel - startLevel) >= delta) {
                                                        startOfChargeWindow = window.first
                                                                - weekAgo;
                                                    }
                                                }
                                            }
                                        }

                                        // without battery history at the
                                        // start of the period there is
                                        // nothing to base a forecast on
                                        final List<BatteryLevelEvent> batteryLevels = dbHelper
                                                .readBatteryHistoryBetween(
                                                        weekAgo, weekAgo
                                                                + remindRange);
                                        // This overrides any window found above. Without readings
                                        // in the first remindRange after weekAgo, the result is -1
                                        // and the reminder is cancelled.
                                        if (batteryLevels.isEmpty()) {
                                            startOfChargeWindow = -1;
                                        }

                                        // let's see what we found
                                        if (startOfChargeWindow < 0) {
                                            Log.d(TAG,
                                                    "cancelNotification - no history data within "
                                                            + BbFormatter
                                                                    .formatShortElapsedTimeRoundingUpToMinutes(
                                                                            context,
                                                                            remindRange));
                                            cancelNotification();
                                        } else if (startOfChargeWindow < timeToThreshold) {
                                            // we found a charging window and it
                                            // comes sooner than our critical
                                            // battery level threshold

                                            Log.d(TAG,
                                                    "cancelNotification - charging window found in "
                                                            + BbFormatter
                                                                    .formatShortElapsedTimeRoundingUpToMinutes(
                                                                            context,
                                                                            startOfChargeWindow));
                                            cancelNotification();
                                        } else if (startOfChargeWindow == now) {
                                            // no charging window found in the
                                            // past week
                                            Log.d(TAG,
                                                    "sendNotification - no charging windows within "
                                                            + BbFormatter
                                                                    .formatShortElapsedTimeRoundingUpToMinutes(
                                                                            context,
                                                                            now
                                                                                    - weekAgo));
                                            // With no window found, the whole week span is
                                            // reported as the time before charging.
                                            sendNotification(batteryLevel,
                                                    timeToThreshold, now
                                                            - weekAgo);
                                        } else { // we found something but it's
                                            // later than our critical battery
                                            // level threshold,
                                            Log.d(TAG,
                                                    "sendNotification - next charging window in "
                                                            + BbFormatter
                                                                    .formatShortElapsedTimeRoundingUpToMinutes(
                                                                            context,
                                                                            startOfChargeWindow));
                                            sendNotification(batteryLevel,
                                                    timeToThreshold,
                                                    startOfChargeWindow);
                                        }

                                        // notify the UI of the result
                                        BatteryCenterApplication.broadcastBatteryStatus(
                                                charging, batteryLevel,
                                                timeRemaining, timeToThreshold,
                                                startOfChargeWindow);
                                    }
                                }
                            }
                        }
                    }
                } else { // notifications disabled or hidden

                    // When reminders are disabled or ignored, the notification is cancelled on
                    // every analysis, not just once.
                    cancelNotification();
                    BatteryCenterApplication.broadcastBatteryStatus(charging,
                            batteryLevel, timeRemaining, -1, -1);
                }
            }
            return null;
        }

    }

    /**
     * This helper methods sends "Charge reminder" notification.
     *
     * @param batteryLevel
     *            Battery level in %
     * @param timeToThreshold
     *            time remaining to critical battery level being hit
     * @param timeBeforeCharging
     *            time before next charging window
     */
    private static void sendNotification(final int batteryLevel,
            final long timeToThreshold, final long timeBeforeCharging) {
        // Called from the background thread of AnalyzeTask.
        final NotificationsDirector nd = NotificationsDirector
                .getInstance(BatteryCenterApplication.getApplication());

        nd.postContextualBatteryNotification(batteryLevel, timeToThreshold,
                timeBeforeCharging);
    }

    /**
     * This helper method cancels any displayed "Charge reminder"
     * notifications.
     */
    private static void cancelNotification() {
        final NotificationsDirector nd = NotificationsDirector
                .getInstance(BatteryCenterApplication.getApplication());

        nd.cancelContextualBatteryNotification();
    }

    /**
     * This is an entry point for this algorithm that must be called every time
     * there is change in the battery level. Starting the AsyncTask that
     * performs real work here.
     */
    public static void startAnalyzing() {

        // The notification is cancelled here right away, before the task runs; the task checks the
        // same settings again.
        if (!BatteryCenterApplication.getRemindBatteryChargingEnabled()) {
            // user switched notification off
            Log.d(TAG, "cancelNotification - disabled");
            cancelNotification();
        }

        if (BatteryCenterApplication.getRemindBatteryChargingIgnored()) {
            // user told us for now to ignore this notification
            Log.d(TAG, "cancelNotification - ignored");
            cancelNotification();
        }

        // the analyze task checks the settings again and broadcasts the status
        runAnalyzeTask();
    }

    /**
     * Synchronized so that concurrent callers cannot both create or start a task.
     */
    private static synchronized void runAnalyzeTask() {
        // try to start sTask in a thread safe fashion

        // if a task is running, don't schedule another one
        if (null != sTask && AsyncTask.Status.RUNNING == sTask.getStatus()) {
            Log.d(TAG, "AnalyzeTask is running");
        } else {
            // if there is no task or task has already finished, we create a new
            // one
            if (null == sTask || AsyncTask.Status.FINISHED == sTask.getStatus()) {
                sTask = new AnalyzeTask();
            }

            if (null != sTask) {
                // No arguments are passed; doInBackground does not read its params.
                sTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        }
    }
}
