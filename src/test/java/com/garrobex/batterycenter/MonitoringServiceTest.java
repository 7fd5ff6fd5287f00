/*
 * Robolectric tests of the monitoring service on a simulated clock. They cover the battery status
 * it broadcasts with its time estimates, the battery and charging history it stores and
 * periodically cleans, the charge reminder, the intro notification and telemetry. Level and
 * charging changes are pushed with Device.battery, and time moves only through minutesPass, so a
 * rate such as ten minutes per percent gives exact estimates. History is seeded and read through
 * DatabaseHelper, and the clean-up time lives in the "prefs" shared preferences. Charging-window
 * logic is reached by reflection, and notification actions and delete intents are replayed by
 * handing their saved intents to onStartCommand.
 */
package com.garrobex.batterycenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.TextView;

import com.garrobex.batterycenter.database.DatabaseHelper;
import com.garrobex.batterycenter.model.AppRecommendation;
import com.garrobex.batterycenter.model.BatteryLevelEvent;
import com.garrobex.batterycenter.model.ChargingEvent;
import com.garrobex.batterycenter.service.BatteryCenterMonitoringService;

import bb.android.text.format.BbFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The monitoring service: its status, history, charge reminder, intro notification and
 * telemetry.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitoringServiceTest {
    /**
     * Durations in milliseconds, matching the timestamps of stored events and status extras.
     */
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private final Context mContext = Device.app();
    private final NotificationManager mNotifications =
            (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() {
        Device.boot();
    }

    /**
     * The Robolectric clock stands still otherwise, so timestamps between calls differ only by
     * what is advanced here.
     */
    private static void minutesPass(int minutes) {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(minutes));
    }

    /**
     * The charge reminder's notification, or null when none is posted.
     */
    private Notification reminder() {
        return shadowOf(mNotifications).getNotification(Utils.CONTEXTUAL_NOTIFY_ID);
    }

    @Test
    public void mainScreenStartsTheServiceWhoseStatusCarriesTheTimeRemaining() {
        // The level is set before the screen starts so the first status carries 42.
        Device.battery(42, false);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main screen only asks for the service; Device.startService then runs it, since a
        // recorded start does not create it.
        assertEquals(BatteryCenterMonitoringService.class.getName(),
                shadowOf(Device.app()).getNextStartedService().getComponent().getClassName());
        Device.startService();
        Intent status = BatteryCenterApplication.getLastBroadcastBatteryStatus();
        assertEquals(42, status.getIntExtra(BatteryCenterApplication.EXTRA_LEVEL, 0));
        // With a single reading there is no rate yet, so time remaining is -1.
        assertEquals(-1, status.getLongExtra(BatteryCenterApplication.EXTRA_TIME_REMAINING, 0));

        // Two drops of one percent, ten minutes apart, give ten minutes per percent. At 40% that
        // is 400 minutes left, and reaching 20% takes (40 - 20) × 10 = 200 minutes, half of it.
        minutesPass(10);
        Device.battery(41, false);
        minutesPass(10);
        Device.battery(40, false);
        status = BatteryCenterApplication.getLastBroadcastBatteryStatus();
        assertEquals(40, status.getIntExtra(BatteryCenterApplication.EXTRA_LEVEL, 0));
        final long remaining = status.getLongExtra(BatteryCenterApplication.EXTRA_TIME_REMAINING, 0);
        final long toThreshold = status.getLongExtra(BatteryCenterApplication.EXTRA_TIME_TO_THRESHOLD, 0);
        assertEquals(400 * MINUTE, remaining, MINUTE);
        assertEquals(remaining / 2, toThreshold);
        // The label is expected to fill the unknown-status string with the remaining time, the
        // threshold 20 and the time to that threshold, each rounded up to minutes.
        assertEquals(main.getString(R.string.battery_indicator_status_unknown,
                BbFormatter.formatShortElapsedTimeRoundingUpToMinutes(main, remaining), 20,
                BbFormatter.formatShortElapsedTimeRoundingUpToMinutes(main, toThreshold)),
                ((TextView) main.findViewById(R.id.time_remaining)).getText().toString());

        // Days of charging and discharging, with a daily record each, go on, and so does the estimate.
        Device.battery(40, true);
        // Each day spends 22 hours plugged in at 40, unplugs, drops to 38 in two ten-minute steps,
        // then charges back to 40 at an hour per percent.
        for (int day = 0; day < 8; day++) {
            minutesPass(22 * 60);
            Device.battery(40, false);
            for (int level : new int[] {39, 38}) {
                minutesPass(10);
                Device.battery(level, false);
            }
            for (int level : new int[] {39, 40}) {
                minutesPass(60);
                Device.battery(level, true);
            }
        }
        Device.battery(40, false);
        minutesPass(10);
        Device.battery(39, false);
        // After eight such days, a fresh drop at the same pace still estimates 39 × 10 = 390
        // minutes. The long charging spells and slow charging steps are therefore not expected to
        // change the discharge rate.
        assertEquals(390 * MINUTE, BatteryCenterApplication.getLastBroadcastBatteryStatus()
                .getLongExtra(BatteryCenterApplication.EXTRA_TIME_REMAINING, 0), MINUTE);
    }

    @Test
    public void whileChargingTheMainScreenShowsTheTimeToFull() {
        // Charging 71 → 73 → 75 in four-minute steps is two minutes per percent, so the 25 points
        // left to full give 50 minutes.
        Device.battery(70, false);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.startService();
        Device.battery(71, true);
        minutesPass(4);
        Device.battery(73, true);
        minutesPass(4);
        Device.battery(75, true);
        final long toFull = BatteryCenterApplication.getLastBroadcastBatteryStatus()
                .getLongExtra(BatteryCenterApplication.EXTRA_TIME_REMAINING, 0);
        assertEquals(50 * MINUTE, toFull, MINUTE);
        // Settles so the screen has handled the status before its text is read.
        Device.settle();
        assertEquals("Full in " + BbFormatter.formatShortElapsedTimeRoundingUpToMinutes(main, toFull),
                ((TextView) main.findViewById(R.id.time_remaining)).getText().toString());
    }

    @Test
    public void batteryAndChargingEventsAreStoredAndOldHistoryCleaned() {
        final DatabaseHelper db = DatabaseHelper.getInstance(mContext);
        final long now = ShadowSystem.currentTimeMillis();
        // Seeds records 31 days old, plus a recommendation only a day old that must survive the
        // clean-up.
        db.insertBatteryEvents(new BatteryLevelEvent(1, now - 31 * DAY, 80));
        db.insertChargingEvents(new ChargingEvent(2, now - 31 * DAY, 1, 1000, 30));
        db.insertAppRecommendations(new AppRecommendation(3, now - 31 * DAY, 1, "com.example.mail", 0),
                new AppRecommendation(4, now - DAY, 1, "com.example.mail", 0));

        Device.battery(50, false);
        Device.startService();
        // Plugging in at 50, rising to 51 and unplugging write level records plus one plug and one
        // unplug event.
        Device.battery(50, true);
        Device.battery(51, true);
        Device.battery(51, false);

        final List<BatteryLevelEvent> levels = db.readBatteryHistory();
        // The 31-day-old level is gone; the four left were written during this run, the last at
        // 51.
        assertEquals(4, levels.size());
        assertEquals(51, levels.get(3).level);
        final List<ChargingEvent> charging = db.readChargingHistory();
        assertEquals(2, charging.size());
        // Type 1 is the plug-in at 50 with max current 1500, and type 2 is the unplug with max
        // current -1. The seeded 31-day-old event is gone.
        assertEquals(1, charging.get(0).type);
        assertEquals(50, charging.get(0).level);
        assertEquals(1500, charging.get(0).maxCurrent);
        assertEquals(2, charging.get(1).type);
        assertEquals(-1, charging.get(1).maxCurrent);
        assertEquals(1, db.readAppRecommendations().size());
        // The clean-up stores its time under "lastCleanupTimestamp", so the value is at least the
        // test's start time.
        assertTrue(mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .getLong("lastCleanupTimestamp", -1) >= now);
    }

    @Test
    public void cleanUpWaitsForTheRetentionSinceTheLastOne() {
        final DatabaseHelper db = DatabaseHelper.getInstance(mContext);
        final long now = ShadowSystem.currentTimeMillis();
        // commit() writes synchronously, so the cleaner reads a last clean-up 29 days ago and
        // skips the 40-day-old record.
        mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putLong("lastCleanupTimestamp", now - 29 * DAY).commit();
        db.insertBatteryEvents(new BatteryLevelEvent(1, now - 40 * DAY, 80));
        final BatteryHistoryCleaner cleaner = BatteryHistoryCleaner.getInstance(mContext);
        cleaner.onChargingEvent(new ChargingEvent(1, 1000, 50));
        assertEquals(1, db.readBatteryHistory().size());

        // The same running process, two days on: 31 days since the stored clean-up.
        minutesPass(2 * 24 * 60);
        cleaner.onChargingEvent(new ChargingEvent(1, 1000, 50));
        assertEquals(0, db.readBatteryHistory().size());
        // The clock does not move between calls, so the stored clean-up time equals the current
        // time exactly.
        final long cleanedAt = ShadowSystem.currentTimeMillis();
        assertEquals(cleanedAt, mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .getLong("lastCleanupTimestamp", -1));

        // Two more days: 33 days since the time first stored, but 2 since the clean-up.
        db.insertBatteryEvents(new BatteryLevelEvent(2, cleanedAt - 31 * DAY, 80));
        minutesPass(2 * 24 * 60);
        cleaner.onChargingEvent(new ChargingEvent(1, 1000, 50));
        // The 31-day-old record stays because the wait runs from the stored clean-up time, and by
        // these cases it lies between 29 and 31 days.
        assertEquals(1, db.readBatteryHistory().size());
    }

    @Test
    public void historyReadsIncludeTheStartAndExcludeTheEnd() {
        final DatabaseHelper db = DatabaseHelper.getInstance(mContext);
        db.insertBatteryEvents(new BatteryLevelEvent(1, 1000, 80), new BatteryLevelEvent(2, 2000, 70));
        db.insertChargingEvents(new ChargingEvent(3, 1000, 1, 0, 30), new ChargingEvent(4, 2000, 2, 0, 60));
        // The start is inclusive and the end exclusive: the battery read over [1000, 2000) returns
        // only the 80% record at 1000.
        assertEquals(1, db.readBatteryHistoryBetween(1000, 2000).size());
        assertEquals(80, db.readBatteryHistoryBetween(1000, 2000).get(0).level);
        // Over [1001, 2001), only the charging event at 2000, the type-2 unplug, is returned.
        assertEquals(1, db.readChargingHistoryBetween(1001, 2001).size());
        assertEquals(2, db.readChargingHistoryBetween(1001, 2001).get(0).type);
    }

    @Test
    public void chargeReminderFollowsLevelChargingPowerSaveAndItsActions() {
        Device.battery(30, false);
        final BatteryCenterMonitoringService service = Device.startService();
        // Falling from 30 to 19 crosses below 20% and posts the reminder.
        Device.battery(19, false);
        final Notification below = reminder();
        assertEquals("Charge your battery", below.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The battery is below 20%. Plug in the charger.",
                below.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // Plugging in removes the reminder; unplugged again at 18, it returns.
        Device.battery(19, true);
        assertNull(reminder());
        Device.battery(18, false);
        assertNotNull(reminder());
        // Power save mode, announced by its broadcast, removes the reminder. Turning it off sends
        // no broadcast, and the next level change at 17 posts the reminder again.
        shadowOf((PowerManager) mContext.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        mContext.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        Device.settle();
        assertNull(reminder());
        shadowOf((PowerManager) mContext.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(false);
        Device.battery(17, false);

        // The delete intent, as on a swipe away, marks the reminder ignored. No reminder follows
        // at 16 until a plug and unplug clears the flag and posts it again.
        service.onStartCommand(shadowOf(reminder().deleteIntent).getSavedIntent(), 0, 1);
        Device.settle();
        assertTrue(BatteryCenterApplication.getRemindBatteryChargingIgnored());
        assertNull(reminder());
        Device.battery(16, false);
        assertNull(reminder());
        Device.battery(16, true);
        Device.battery(16, false);
        assertFalse(BatteryCenterApplication.getRemindBatteryChargingIgnored());

        // Action 0 removes the reminder and starts the settings screen.
        service.onStartCommand(shadowOf(reminder().actions[0].actionIntent).getSavedIntent(), 0, 1);
        Device.settle();
        assertNull(reminder());
        // The settings screen starts through TaskStackBuilder, whose start Robolectric does not record.
        final List<Intent> broadcasts = shadowOf(Device.app()).getBroadcastIntents();
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, broadcasts.get(broadcasts.size() - 1).getAction());

        // At 60% no reminder is posted.
        Device.battery(60, false);
        assertNull(reminder());
    }

    @Test
    public void reminderAboveItsLevelDependsOnLastWeeksCharging() {
        final DatabaseHelper db = DatabaseHelper.getInstance(mContext);
        final long weekAgo = ShadowSystem.currentTimeMillis() - 7 * DAY;
        db.insertBatteryEvents(new BatteryLevelEvent(1, weekAgo + HOUR, 60));
        Device.battery(42, false);
        Device.startService();
        minutesPass(10);
        Device.battery(41, false);
        minutesPass(10);
        Device.battery(40, false);
        // At ten minutes per percent, 40% falls below 20% in about 200 minutes. With no charging
        // recorded last week, the reminder warns now even though the level is above 20.
        assertEquals("Charge soon", reminder().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The battery will fall below 20% before your next usual charge.",
                reminder().extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // Adds a charge last week, one to two hours after weekAgo. Thirty minutes have passed, so
        // that hour lies about 30 minutes ahead, well before the roughly 190 minutes to 20% from
        // 39%, and the reminder is expected to go.
        db.insertChargingEvents(new ChargingEvent(2, weekAgo + HOUR, 1, 0, 30),
                new ChargingEvent(3, weekAgo + 2 * HOUR, 2, 0, 80));
        minutesPass(10);
        Device.battery(39, false);
        assertNull(reminder());
    }

    /**
     * Calls the private getChargingWindow(start, end, delta, events) by reflection; it returns
     * null or an object whose first and second fields pair reads.
     */
    private static Object window(long start, long end, int delta, ChargingEvent... events) {
        return ReflectionHelpers.callInstanceMethod(ContextualBatteryAnalyzer.getInstance(), "getChargingWindow",
                ClassParameter.from(long.class, start), ClassParameter.from(long.class, end),
                ClassParameter.from(int.class, delta),
                ClassParameter.from(List.class, new ArrayList<>(Arrays.asList(events))));
    }

    /**
     * Unboxes both fields as longs, so the window must not be null.
     */
    private static long[] pair(Object window) {
        return new long[] {ReflectionHelpers.getField(window, "first"), ReflectionHelpers.getField(window, "second")};
    }

    @Test
    public void chargingWindowIsTheFirstLongEnoughOrAPendingOne() {
        // Repeated plug-ins keep the first start: 100 to the unplug at 300, rising from 30 to 60,
        // which meets the delta of 20.
        assertEquals("[100, 300]", Arrays.toString(pair(window(0, 1000, 20,
                new ChargingEvent(1, 100, 1, 0, 30), new ChargingEvent(2, 200, 1, 0, 35),
                new ChargingEvent(3, 300, 2, 0, 60)))));
        // The first charge rose only 15 points, under 20, so the second charge, 40 to 70, is
        // chosen.
        assertEquals("[500, 700]", Arrays.toString(pair(window(0, 1000, 20,
                new ChargingEvent(1, 100, 1, 0, 30), new ChargingEvent(2, 300, 2, 0, 45),
                new ChargingEvent(3, 500, 1, 0, 40), new ChargingEvent(4, 700, 2, 0, 70)))));
        // The unplug at 1000 lies on the excluded end, so the charge is still pending, and the
        // pair holds its start time 100 and start level 30.
        assertEquals("[100, 30]", Arrays.toString(pair(window(0, 1000, 20,
                new ChargingEvent(1, 100, 1, 0, 30), new ChargingEvent(2, 1000, 2, 0, 90)))));
        // A too-short charge gives null, and so does an empty range where start equals end.
        assertNull(window(0, 1000, 20, new ChargingEvent(1, 100, 1, 0, 30), new ChargingEvent(2, 300, 2, 0, 45)));
        assertNull(window(1000, 1000, 20, new ChargingEvent(1, 100, 1, 0, 30)));
    }

    @Test
    public void bootStartsTheServiceThatPostsTheIntroNotificationOnceUntilTheIntroEnds() throws Exception {
        Device.battery(50, false);
        // The boot broadcast asks for the service; Device.startService then runs it.
        mContext.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.settle();
        assertEquals(BatteryCenterMonitoringService.class.getName(),
                shadowOf(Device.app()).getNextStartedService().getComponent().getClassName());
        Device.startService();
        // No intro after 23 hours. After 25 hours it is posted, and a later level change leaves
        // the same notification object, so it is not posted again.
        minutesPass(23 * 60);
        Device.battery(49, false);
        assertNull(shadowOf(mNotifications).getNotification(Utils.INTRO_NOTIFY_ID));
        minutesPass(2 * 60);
        Device.battery(48, false);
        final Notification intro = shadowOf(mNotifications).getNotification(Utils.INTRO_NOTIFY_ID);
        Device.battery(47, false);
        assertSame(intro, shadowOf(mNotifications).getNotification(Utils.INTRO_NOTIFY_ID));

        // Opening the intro starts IntroActivity, whose skip button removes the intro
        // notification.
        intro.contentIntent.send();
        final Intent opened = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), opened.getComponent().getClassName());
        Robolectric.buildActivity(IntroActivity.class, opened).setup().get().findViewById(R.id.intro_skip).performClick();
        assertNull(shadowOf(mNotifications).getNotification(Utils.INTRO_NOTIFY_ID));
    }

    /**
     * Collects the messages logged under the "DDT" tag, in order.
     */
    private static List<String> telemetry() {
        final List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DDT")) {
            events.add(item.msg);
        }
        return events;
    }

    @Test
    public void telemetryEventsReachTheClientOnceTheMainScreenStartedIt() {
        BatteryCenterApplication.setNotifyBatteryDrainLevel(20);
        // Before the main screen has run, a threshold change logs nothing.
        assertTrue(telemetry().isEmpty());
        Device.battery(50, false);
        Robolectric.buildActivity(MainActivity.class).setup();
        BatteryCenterApplication.setNotifyBatteryDrainLevel(25);
        // setAppConfig adds no message by itself; the third event comes from the explicit
        // sendAppEvent.
        AppConfigUtils.setAppConfig(mContext, AppConfigUtils.getAppConfig(mContext, "com.example.mail", 0, 0, true));
        TelemetryManager.sendAppEvent(TelemetryManager.TelemetryAppEvent.APP_CONFIG_MODE_CHANGED,
                "com.example.mail", TelemetryManager.APP_CONFIG_MODE_KEY, "Performance");
        // Each expected message lists the event's keys in alphabetical order after the package and
        // version prefix.
        assertEquals(Arrays.asList(
                "com_garrobex_batterycenter 1.0: ApplicationLaunched {app_version=1.0}",
                "com_garrobex_batterycenter 1.0: NotifyBatteryDrainThresholdChanged {app_version=1.0, threshold=25}",
                "com_garrobex_batterycenter 1.0: AppConfigModeChanged {app_config_mode=Performance, app_version=1.0, config_app_name=com.example.mail}"),
                telemetry());
    }
}
