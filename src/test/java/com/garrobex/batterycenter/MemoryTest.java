/*
 * Robolectric tests of the memory screen, the low-memory alerts and the helpers behind them, run
 * on a simulated device. Each test starts from Device.boot() with Mail, Game and Phone installed.
 * It then sets memory figures with Device.memory and running processes with
 * DeviceActivityManager.run before reading the screen, the posted notifications or the stored
 * alert entries. Alerts follow battery level changes once the service is started, and a
 * notification action is replayed by handing its saved intent to the service's onStartCommand.
 * Waits between alerts are simulated by moving the stored alert time back with hoursPass rather
 * than advancing the clock.
 */
package com.garrobex.batterycenter;

import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrobex.batterycenter.database.DatabaseHelper;
import com.garrobex.batterycenter.service.BatteryCenterMonitoringService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

/**
 * The memory screen and memory alerts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class MemoryTest {
    /**
     * Byte multipliers for Device.memory; DeviceActivityManager.run takes kilobytes, so 500 * 1024
     * there is 500 MB, shown as "500 MB".
     */
    private static final long GIB = 1L << 30;
    private static final long MIB = 1L << 20;

    private final Context mContext = Device.app();
    private final NotificationManager mNotifications =
            (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ActivityManager mActivityManager =
            (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

    @Before
    public void setUp() {
        Device.boot();
        // Only the dialer is installed with the last flag true; the tests expect its row to refuse
        // a force stop.
        Device.installApp("com.example.mail", "Mail", 10101, false);
        Device.installApp("com.example.game", "Game", 10102, false);
        Device.installApp("com.android.dialer", "Phone", 10103, true);
    }

    /**
     * Reads the text of a TextView found inside any view, such as the window's decor view or a
     * list row; an id that is not a TextView fails with a ClassCastException.
     */
    private static String text(android.view.View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void memoryScreenShowsTheDeviceAndItsAppsAndStopsOne() {
        // 4 GB total with 1229 MB available means used is (4096 - 1229) / 4096 = 2867 / 4096 ≈
        // 69.99%. The label expects "70%" while the bar expects 69, which fits the label rounding
        // and the bar truncating.
        Device.memory(4 * GIB, 1229 * MIB, 200 * MIB);
        DeviceActivityManager.run("com.example.mail", 1, 300 * 1024, IMPORTANCE_BACKGROUND);
        DeviceActivityManager.run("com.example.game", 2, 500 * 1024, IMPORTANCE_FOREGROUND);
        DeviceActivityManager.run("com.android.dialer", 3, 100 * 1024, IMPORTANCE_BACKGROUND);

        final AppMemoryActivity screen = Robolectric.buildActivity(AppMemoryActivity.class).setup().get();
        // Settling lets the screen's posted loading work finish before any view is read.
        Device.settle();
        assertEquals("4 GB", text(screen.getWindow().getDecorView(), R.id.max_memory));
        assertEquals("70%", text(screen.getWindow().getDecorView(), R.id.avg_used_stats));
        assertEquals("1229 MB", text(screen.getWindow().getDecorView(), R.id.free_space_stats));
        assertEquals(69, ((ProgressBar) screen.findViewById(R.id.usage_bar)).getProgress());
        assertEquals("Moderate", text(screen.getWindow().getDecorView(), R.id.perfomance_stats));

        final ListView list = screen.findViewById(R.id.memory_list_view);
        // Rows are expected largest first: Game 500 MB, Mail 300 MB, Phone 100 MB, so Game is row
        // 0 and Phone row 2.
        assertEquals(3, list.getCount());
        assertEquals("Running apps: 3", text(screen.getWindow().getDecorView(), R.id.memory_usage_title));
        assertEquals("Game", text(list.getChildAt(0), R.id.App_name));
        assertEquals("500 MB", text(list.getChildAt(0), R.id.App_usage));
        // The row bar is the app's share of total memory: 500 / 4096 ≈ 12.2%, expected as 12.
        assertEquals(12, ((ProgressBar) list.getChildAt(0).findViewById(R.id.App_usage_bar)).getProgress());
        assertEquals("Phone", text(list.getChildAt(2), R.id.App_name));
        assertFalse(list.getChildAt(2).findViewById(R.id.force_stop_button).isEnabled());

        // Memory changes before the click so the reload after the stop reads 2 GB of 4 GB
        // available, expected as "50%".
        Device.memory(4 * GIB, 2 * GIB, 200 * MIB);
        list.getChildAt(0).findViewById(R.id.force_stop_button).performClick();
        assertTrue(shadowOf(mActivityManager).isPackageForceStopped("com.example.game"));
        final ImageButton refresh = screen.findViewById(R.id.refresh_button);
        // Right after a stop, the refresh button is disabled and shows its disabled drawable. It
        // is enabled again only after three seconds of simulated time and a settle, when the list
        // has reloaded.
        assertFalse(refresh.isEnabled());
        assertEquals(R.drawable.ic_refresh_disabled, shadowOf(refresh.getDrawable()).getCreatedFromResId());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        Device.settle();
        assertTrue(refresh.isEnabled());
        assertEquals("50%", text(screen.getWindow().getDecorView(), R.id.avg_used_stats));
        final ListView reloaded = screen.findViewById(R.id.memory_list_view);
        // The stopped Game is absent from the reloaded list, so Mail (300 MB) moves to row 0.
        assertEquals(2, reloaded.getCount());
        assertEquals("Mail", text(reloaded.getChildAt(0), R.id.App_name));
    }

    @Test
    public void rowOfAnAppRemovedSinceTheListWasLoadedIsSkipped() {
        DeviceActivityManager.run("com.example.mail", 1, 300 * 1024, IMPORTANCE_BACKGROUND);
        DeviceActivityManager.run("com.example.game", 2, 500 * 1024, IMPORTANCE_FOREGROUND);
        final ActivityController<AppMemoryActivity> controller =
                Robolectric.buildActivity(AppMemoryActivity.class).setup();
        Device.settle();
        // The package is deleted after the list was loaded, so the retained list still holds
        // Game's entry.
        shadowOf(mContext.getPackageManager()).deletePackage("com.example.game");
        // The screen rotates: the retained list is shown again.
        controller.recreate();
        Device.settle();
        final ListView list = controller.get().findViewById(R.id.memory_list_view);
        // Game's row stays in place but with zero height rather than being dropped, so Mail
        // remains at index 1.
        assertEquals(0, list.getChildAt(0).getHeight());
        assertEquals("Mail", text(list.getChildAt(1), R.id.App_name));
    }

    /**
     * Returns null when no notification with that id is posted, which the assertNull checks rely
     * on.
     */
    private Notification notification(int id) {
        return shadowOf(mNotifications).getNotification(id);
    }

    /**
     * Delivers an action by passing its saved intent straight to the service instead of sending
     * the PendingIntent; settle then runs whatever the service posted.
     */
    private static void act(BatteryCenterMonitoringService service, Notification notification, int action) {
        final Intent intent = shadowOf(notification.actions[action].actionIntent).getSavedIntent();
        service.onStartCommand(intent, 0, 1);
        Device.settle();
    }

    @Test
    public void lowMemoryAlertsTheDeviceAndTheLargeAppWithTheirActions() {
        // 700 MB available of 4 GB is expected to count as low memory.
        Device.memory(4 * GIB, 700 * MIB, 200 * MIB);
        DeviceActivityManager.run("com.example.game", 2, 500 * 1024, IMPORTANCE_FOREGROUND);
        DeviceActivityManager.run("com.example.mail", 1, 100 * 1024, IMPORTANCE_BACKGROUND);
        // The app's own package is the largest process, yet the app alert names Game, so the own
        // package is expected to be left out.
        DeviceActivityManager.run("com.garrobex.batterycenter", 4, 600 * 1024, IMPORTANCE_FOREGROUND);
        Device.battery(50, false);
        // Level 50 is set before the service starts, and the drop to 49 afterwards makes it check
        // memory and post the alerts.
        final BatteryCenterMonitoringService service = Device.startService();
        Device.battery(49, false);

        final Notification device = notification(101);
        assertEquals("Memory is low", device.extras.getString(Notification.EXTRA_TITLE));
        final Notification app = notification(102);
        assertEquals("High memory use: Game", app.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3, app.actions.length);
        // Exactly two notifications are posted: none for Mail at 100 MB and none for the app
        // itself.
        assertEquals(2, shadowOf(mNotifications).size());

        // Action 0 of the device alert (id 101) opens the memory screen.
        act(service, device, 0);
        assertEquals(AppMemoryActivity.class.getName(),
                shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());

        // Action 1 of the app alert (id 102) force-stops Game and removes its alert.
        act(service, app, 1);
        assertTrue(shadowOf(mActivityManager).isPackageForceStopped("com.example.game"));
        assertNull(notification(102));

        // Game runs again under a new pid, and its stored alert time is moved back 25 hours so the
        // next level change may alert it again.
        DeviceActivityManager.run("com.example.game", 5, 500 * 1024, IMPORTANCE_FOREGROUND);
        final DatabaseHelper db = DatabaseHelper.getInstance(mContext);
        hoursPass(db, "com.example.game", 25);
        Device.battery(48, false);
        // One notification is up, and it must be 102 for the next line to find it, so the device
        // alert is not posted here.
        assertEquals(1, shadowOf(mNotifications).size());
        // Action 2 silences the app: its entry is marked not to notify, and even after another 25
        // hours no alert follows.
        act(service, notification(102), 2);
        assertNull(notification(102));
        assertTrue(db.getNotificationEntry("com.example.game").isMemoryLowDoNotNotify());
        hoursPass(db, "com.example.game", 25);
        Device.battery(47, false);
        assertNull(notification(102));

        // Turning memory alerts off is expected to clear the per-app silence flag once settled.
        BatteryCenterApplication.setNotifyMemoryDrainEnabled(false);
        Device.settle();
        assertFalse(db.getNotificationEntry("com.example.game").isMemoryLowDoNotNotify());
    }

    @Test
    public void onlyAppsThatMayBeStoppedAreOffered() {
        // Null and an uninstalled package both give false; the device entry name and an ordinary
        // app give true.
        assertFalse(Utils.isAppMemoryAllowedForceStop(mContext, null));
        assertFalse(Utils.isAppMemoryAllowedForceStop(mContext, "com.example.gone"));
        assertTrue(Utils.isAppMemoryAllowedForceStop(mContext, Utils.DEVICE_MEMORY_NOTIFY_ENTRY_NAME));
        assertTrue(Utils.isAppMemoryAllowedForceStop(mContext, "com.example.mail"));
        // The dialer is refused, while the next package, installed with the same true flag, is
        // allowed, so that flag alone does not decide the result.
        assertFalse(Utils.isAppMemoryAllowedForceStop(mContext, "com.android.dialer"));
        Device.installApp("com.android.chrome", "Chrome", 10105, true);
        assertTrue(Utils.isAppMemoryAllowedForceStop(mContext, "com.android.chrome"));
    }

    @Test
    public void memoryAlertIsRefusedWhenOffForThisAppWhenSilencedOrTooSoon() {
        final DatabaseHelper db = DatabaseHelper.getInstance(mContext);
        // The first request for Mail returns 101 and stores the alert time. An immediate second
        // request is refused with -1 until that time is moved back 25 hours.
        final int id = BatteryCenterMonitoringService.requestForAppMemoryNotify(mContext, "com.example.mail");
        assertEquals(101, id);
        assertEquals(-1, BatteryCenterMonitoringService.requestForAppMemoryNotify(mContext, "com.example.mail"));
        hoursPass(db, "com.example.mail", 25);
        assertEquals(id, BatteryCenterMonitoringService.requestForAppMemoryNotify(mContext, "com.example.mail"));

        // The app's own package is refused outright.
        assertEquals(-1, BatteryCenterMonitoringService.requestForAppMemoryNotify(mContext, "com.garrobex.batterycenter"));
        // An entry stored already silenced refuses the alert, even though no alert was ever sent
        // for that app.
        final AppNotifyEntry silenced = new AppNotifyEntry("com.example.game");
        silenced.setMemoryLowDoNotNotify(true);
        db.insertNotificationEntry(silenced);
        assertEquals(-1, BatteryCenterMonitoringService.requestForAppMemoryNotify(mContext, "com.example.game"));

        // With memory alerts off, Mail is refused even after another 25 hours.
        BatteryCenterApplication.setNotifyMemoryDrainEnabled(false);
        hoursPass(db, "com.example.mail", 25);
        assertEquals(-1, BatteryCenterMonitoringService.requestForAppMemoryNotify(mContext, "com.example.mail"));
    }

    /**
     * Moves the app's last memory alert back by the given hours, as if they had passed.
     */
    private static void hoursPass(DatabaseHelper db, String packageName, int hours) {
        // The entry must already exist, so each call follows a request or alert that stored one
        // for that package.
        final AppNotifyEntry entry = db.getNotificationEntry(packageName);
        // hours * 3600000L is computed as a long: 25 hours moves the time back 90,000,000 ms
        // without int overflow.
        entry.setMemoryLowNotifyTimestamp(entry.getMemoryLowTimestamp() - hours * 3600000L);
        db.insertNotificationEntry(entry);
    }

    @Test
    public void runningAppsAreInstalledOnesLargestFirst() {
        // With no running processes the result is null, not an empty list.
        assertNull(Utils.getRunningAppInfoList(mContext));
        DeviceActivityManager.run("com.example.mail", 1, 300, IMPORTANCE_BACKGROUND);
        // The ":remote" process is the largest at 900 KB but is left out; only the two processes
        // named after installed packages are returned.
        DeviceActivityManager.run("com.example.mail:remote", 5, 900, IMPORTANCE_BACKGROUND);
        DeviceActivityManager.run("com.example.game", 2, 500, IMPORTANCE_FOREGROUND);
        final List<ApplicationInfoEntry> apps = Utils.getRunningAppInfoList(mContext);
        assertEquals(2, apps.size());
        // Results are sorted by memory, largest first: Game at 500 KB, then Mail at 300 KB.
        assertEquals("com.example.game", apps.get(0).appProcessInfo.processName);
        assertEquals(500, apps.get(0).processMemoryUsageKB);
        assertEquals(300, apps.get(1).processMemoryUsageKB);
    }
}
