/*
 * Robolectric tests of rapid battery-drain alerts for one installed game, from simulated battery
 * broadcasts to the notification and its actions. The game's cumulative power is reported through
 * BatteryStatsHelper.reportAppPower before each level change. drain() advances the clock to a
 * fixed interval after the previous level event, so a rate in percent per hour becomes an exact
 * power increase. startDraining primes the service with a first level change, and foreground()
 * fakes usage stats showing time in the foreground. The service's static sSnapshotMap and
 * sDrainAppWatchMap show which apps are snapshotted or watched, and the request rules and the
 * foreground check are also called directly.
 */
package com.garrobex.batterycenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;
import android.os.UserManager;

import com.android.internal.os.BatteryStatsHelper;
import com.garrobex.batterycenter.database.DatabaseHelper;
import com.garrobex.batterycenter.model.BatteryLevelEvent;
import com.garrobex.batterycenter.service.BatteryCenterMonitoringService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

/**
 * Rapid drain alerts, from battery broadcasts to the alert, and their actions.
 */
@RunWith(RobolectricTestRunner.class)
public class RapidDrainTest {
    /**
     * The game's package and its uid in user 0; other profiles derive their uid from it.
     */
    private static final String GAME = "com.example.game";
    private static final int GAME_UID = 10102;
    /** The game's key in the drain maps: its package and user. */
    private static final String GAME_KEY = GAME + "/0";

    private final Context mContext = Device.app();
    private final NotificationManager mNotifications =
            (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Set by startDraining; act uses it, so act runs only after startDraining.
     */
    private BatteryCenterMonitoringService mService;
    /**
     * Cumulative power reported for the game, starting at 100; each drain step adds to it.
     */
    private double mPower = 100;
    /**
     * Time of the last level event, from which drain measures its interval.
     */
    private long mLastEvent;

    @Before
    public void setUp() {
        Device.boot();
        Device.installApp(GAME, "Game", GAME_UID, false);
    }

    /**
     * Eight minutes pass after the last level event while the game uses the given share of the
     * battery per hour; then the level is the given one.
     */
    private void drain(int level, double percentPerHour) {
        drain(level, percentPerHour, 8);
    }

    private void drain(int level, double percentPerHour, int minutes) {
        // Advances to exactly mLastEvent + minutes rather than minutes from now, so steps stay
        // evenly spaced.
        ShadowSystemClock.advanceBy(Duration.ofMillis(mLastEvent + minutes * 60000L - ShadowSystem.currentTimeMillis()));
        mLastEvent = ShadowSystem.currentTimeMillis();
        // Power added is capacity × rate / 100 × minutes / 60. At 8% per hour over 8 minutes, that
        // is capacity × 0.08 × 8 / 60 ≈ 1.07% of capacity.
        mPower += Utils.getBatteryCapacity(mContext) * percentPerHour / 100 * minutes / 60;
        // The new total is reported before the level change so the service reads it when handling
        // that change.
        BatteryStatsHelper.reportAppPower(GAME, GAME_UID, mPower);
        Device.battery(level, false);
    }

    private void startDraining(int level) {
        BatteryStatsHelper.reportAppPower(GAME, GAME_UID, mPower);
        // Starting one point above the given level lets the zero-power drop to that level give the
        // service its first level change, with no drain yet.
        Device.battery(level + 1, false);
        mService = Device.startService();
        // The first drain's interval counts from the service start.
        mLastEvent = ShadowSystem.currentTimeMillis();
        drain(level, 0);
    }

    private void foreground(long millis) {
        // Sets UsageStats fields by reflection: the game's foreground time in millis, spanning
        // from the last level event.
        final UsageStats stats = new UsageStats();
        ReflectionHelpers.setField(stats, "mPackageName", GAME);
        ReflectionHelpers.setField(stats, "mTotalTimeInForeground", millis);
        ReflectionHelpers.setField(stats, "mBeginTimeStamp", mLastEvent);
        ReflectionHelpers.setField(stats, "mEndTimeStamp", mLastEvent + millis);
        shadowOf((UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE))
                .addUsageStats(UsageStatsManager.INTERVAL_BEST, stats);
    }

    private Notification alert(int id) {
        return shadowOf(mNotifications).getNotification(id);
    }

    private void act(Notification notification, int action) {
        mService.onStartCommand(shadowOf(notification.actions[action].actionIntent).getSavedIntent(), 0, 1);
        Device.settle();
    }

    @Test
    public void foregroundDrainIsAlertedAndRecommended() {
        startDraining(15);
        // Five minutes in the foreground before a drop at 8% per hour makes this a foreground
        // drain: two actions, a stored recommendation, and no app left watched.
        foreground(5 * 60 * 1000);
        drain(14, 8);
        final Notification alert = alert(101);
        assertEquals("Game is draining the battery", alert.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(alert.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().contains("left"));
        assertEquals(2, alert.actions.length);
        assertEquals(1, DatabaseHelper.getInstance(mContext).readAppRecommendations().size());
        assertTrue(BatteryCenterMonitoringService.sDrainAppWatchMap.isEmpty());

        // Another app's alert leaves the game's alert opening the game's profile.
        Device.installApp("com.example.video", "Video", 10103, false);
        NotificationsDirector.getInstance(mContext).postSingleAppForegroundNotification("com.example.video", 0, 14, 0);
        // Another app's alert, posted as 102, leaves each alert's intent carrying its own package.
        assertEquals("com.example.video", configuredPackage(alert(102).contentIntent));
        assertEquals(GAME, configuredPackage(alert.contentIntent));

        // Action 0 removes the alert and opens the game's configuration.
        act(alert, 0);
        assertNull(alert(101));
        assertEquals(GAME, shadowOf(Device.app()).getNextStartedActivity()
                .getStringExtra("notification_configure_package_name"));
    }

    /**
     * Reads the package extra from the last of the PendingIntent's saved intents.
     */
    private static String configuredPackage(PendingIntent intent) {
        final Intent[] intents = shadowOf(intent).getSavedIntents();
        return intents[intents.length - 1].getStringExtra("notification_configure_package_name");
    }

    @Test
    public void appInTwoProfilesIsMeasuredAgainstItsOwnSnapshot() {
        // A second profile, user 10, runs the game under UserHandle.getUid(10, GAME_UID) with a
        // much larger power of 5000.
        shadowOf((UserManager) mContext.getSystemService(Context.USER_SERVICE)).addUserProfile(UserHandle.of(10));
        BatteryStatsHelper.reportAppPower(GAME, GAME_UID, mPower);
        BatteryStatsHelper.reportAppPower(GAME, UserHandle.getUid(10, GAME_UID), 5000);
        startDraining(15);
        // That profile gets its own snapshot under "/10", so the game in user 0 is measured from
        // 100 and is still alerted.
        assertTrue(BatteryCenterMonitoringService.sSnapshotMap.containsKey(GAME + "/10"));
        drain(14, 8);
        assertNotNull(alert(101));
    }

    @Test
    public void backgroundDrainIsAlertedWithItsActions() {
        startDraining(15);
        // Without foreground use, the alert has three actions and no recommendation is stored.
        drain(14, 8);
        final Notification alert = alert(101);
        assertEquals(3, alert.actions.length);
        assertTrue(DatabaseHelper.getInstance(mContext).readAppRecommendations().isEmpty());

        // Action 0 opens the auto-start list, 1 force-stops the game, and 2 silences its drain
        // alerts; turning drain alerts off clears that flag.
        act(alert, 0);
        assertNull(alert(101));
        assertEquals(AutoStartlistActivity.class.getName(),
                shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());

        act(alert, 1);
        assertTrue(shadowOf((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE))
                .isPackageForceStopped(GAME));

        act(alert, 2);
        assertTrue(DatabaseHelper.getInstance(mContext).getNotificationEntry(GAME).isDrainDoNotNotify());
        BatteryCenterApplication.setNotifyBatteryDrainEnabled(false);
        Device.settle();
        assertFalse(DatabaseHelper.getInstance(mContext).getNotificationEntry(GAME).isDrainDoNotNotify());
    }

    @Test
    public void slowDrainRisingLevelAndHighLevelAlertNothing() {
        startDraining(15);
        // At 7% per hour no alert is raised, and the game's snapshot remains.
        drain(14, 7);
        assertNull(alert(101));
        assertTrue(BatteryCenterMonitoringService.sSnapshotMap.containsKey(GAME_KEY));
        // A nine-minute step, even at 20% per hour, is expected to raise nothing and clear every
        // snapshot.
        drain(13, 20, 9);
        assertNull(alert(101));
        assertTrue(BatteryCenterMonitoringService.sSnapshotMap.isEmpty());

        // Reboots the simulated device, and startDraining then starts a new service, reassigning
        // mService.
        Device.boot();
        startDraining(30);
        // At 29% nothing is raised, though the snapshot is taken.
        drain(29, 20);
        assertNull(alert(101));
        assertTrue(BatteryCenterMonitoringService.sSnapshotMap.containsKey(GAME_KEY));
        // A rise from 29 to 30 clears the snapshots.
        drain(30, 20);
        assertTrue(BatteryCenterMonitoringService.sSnapshotMap.isEmpty());
    }

    @Test
    public void watchedAppIsAlertedOnceItDrainedFiveMinutesInAll() {
        final BatteryDrainAnalyzer analyzer = BatteryDrainAnalyzer.getInstance(mContext);
        BatteryStatsHelper.reportAppPower(GAME, GAME_UID, 0);
        // Level events are two minutes (120000 ms) apart; this first call only follows a power of
        // 0.
        analyzer.onBatteryLevelChangedEvent(new BatteryLevelEvent(1, 0, 15), new BatteryLevelEvent(2, 120000, 14));
        BatteryStatsHelper.reportAppPower(GAME, GAME_UID, 1000);
        // Each drop with power use adds 120000 ms to the game's watched time: 120000, then 240000.
        analyzer.onBatteryLevelChangedEvent(new BatteryLevelEvent(2, 120000, 14), new BatteryLevelEvent(3, 240000, 13));
        assertEquals(120000L, (long) BatteryCenterMonitoringService.sDrainAppWatchMap.get(GAME_KEY));
        BatteryStatsHelper.reportAppPower(GAME, GAME_UID, 2000);
        analyzer.onBatteryLevelChangedEvent(new BatteryLevelEvent(3, 240000, 13), new BatteryLevelEvent(4, 360000, 12));
        assertEquals(240000L, (long) BatteryCenterMonitoringService.sDrainAppWatchMap.get(GAME_KEY));
        BatteryStatsHelper.reportAppPower(GAME, GAME_UID, 3000);
        // The third drop brings the total to 360000 ms, past five minutes (300000), so the game
        // leaves the watch map and is alerted.
        analyzer.onBatteryLevelChangedEvent(new BatteryLevelEvent(4, 360000, 12), new BatteryLevelEvent(5, 480000, 11));
        assertFalse(BatteryCenterMonitoringService.sDrainAppWatchMap.containsKey(GAME_KEY));
        assertNotNull(alert(101));
    }

    @Test
    public void drainAlertIsRefusedWhenOffAboveTheThresholdSilencedOrTooSoon() {
        // Level 16 is refused, and 15 returns id 101.
        assertEquals(-1, BatteryCenterMonitoringService.requestForNotify(mContext, GAME, false, 0, 16));
        final int id = BatteryCenterMonitoringService.requestForNotify(mContext, GAME, false, 0, 15);
        assertEquals(101, id);
        // Right after, 14 is refused, yet 5 returns the same id at once; after 61 minutes, 14 is
        // accepted again.
        assertEquals(-1, BatteryCenterMonitoringService.requestForNotify(mContext, GAME, false, 0, 14));
        assertEquals(id, BatteryCenterMonitoringService.requestForNotify(mContext, GAME, false, 0, 5));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(61));
        assertEquals(id, BatteryCenterMonitoringService.requestForNotify(mContext, GAME, false, 0, 14));

        final AppNotifyEntry entry = DatabaseHelper.getInstance(mContext).getNotificationEntry(GAME);
        entry.setDrainDoNotNotify(true);
        DatabaseHelper.getInstance(mContext).insertNotificationEntry(entry);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(61));
        // A silenced entry is refused even after the wait.
        assertEquals(-1, BatteryCenterMonitoringService.requestForNotify(mContext, GAME, false, 0, 14));

        BatteryCenterApplication.setNotifyBatteryDrainEnabled(false);
        Device.settle();
        // With drain alerts off, the request is refused even with the flag true.
        assertEquals(-1, BatteryCenterMonitoringService.requestForNotify(mContext, GAME, true, 0, 14));
    }

    private boolean isAppForeground(long now, long foregroundTime) {
        // Calls the private isAppForeground(now, foregroundTime, package, user 0) by reflection.
        return ReflectionHelpers.callInstanceMethod(BatteryDrainAnalyzer.getInstance(mContext), "isAppForeground",
                ClassParameter.from(long.class, now), ClassParameter.from(long.class, foregroundTime),
                ClassParameter.from(String.class, GAME), ClassParameter.from(int.class, 0));
    }

    @Test
    public void appIsForegroundWhenItsForegroundTimeGrewOrItWasOnTop() {
        // The snapshot records 1000 ms of foreground time.
        BatteryCenterMonitoringService.sSnapshotMap.put(GAME_KEY, new AppSnapShot(GAME, null, 1000));
        // A larger time, 2000, counts as foreground; an equal or zero time does not.
        assertTrue(isAppForeground(100000, 2000));
        assertFalse(isAppForeground(100000, 1000));
        assertFalse(isAppForeground(100000, 0));
        // A move-to-foreground event at 50000, before now at 100000, makes the game foreground
        // even with zero time.
        final UsageEvents.Event event = new UsageEvents.Event(UsageEvents.Event.MOVE_TO_FOREGROUND, 50000);
        event.mPackage = GAME;
        shadowOf((UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE)).addEvent(event);
        assertTrue(isAppForeground(100000, 0));
    }

    @Test
    public void ownAndSystemPackagesAreNeverAlerted() {
        // System UI is installed with the flag true. Both it and the app's own package go from 100
        // to 100000 of power during the drop.
        Device.installApp("com.android.systemui", "System UI", 10103, true);
        BatteryStatsHelper.reportAppPower("com.android.systemui", 10103, 100);
        BatteryStatsHelper.reportAppPower("com.garrobex.batterycenter", 10104, 100);
        startDraining(15);
        BatteryStatsHelper.reportAppPower("com.android.systemui", 10103, 100000);
        BatteryStatsHelper.reportAppPower("com.garrobex.batterycenter", 10104, 100000);
        drain(14, 0);
        // Neither is alerted, and System UI is never snapshotted.
        assertNull(alert(101));
        assertFalse(BatteryCenterMonitoringService.sSnapshotMap.containsKey("com.android.systemui/0"));
    }
}
