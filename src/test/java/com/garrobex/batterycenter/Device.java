/*
 * Drives a simulated Android device around the app for Robolectric tests. boot resets the app's
 * static singletons, caches and the monitoring service's statics, then sets the clock, memory,
 * AsyncTask executor, content provider and permissions, so each test starts as a fresh process.
 * installApp, memory and battery then shape what the package manager, activity manager and battery
 * service report. settle and waitFor let queued main-thread work and background loader work finish
 * before a test asserts, and screenshot settles before drawing. The tests call boot in their
 * setup, before any other helper.
 */
package com.garrobex.batterycenter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IncrementalStatesInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.os.UserHandle;
import android.view.View;

import com.android.internal.os.BatteryStatsHelper;
import com.garrobex.batterycenter.database.DatabaseHelper;
import com.garrobex.batterycenter.service.BatteryCenterMonitoringService;
import com.garrobex.ddt.uapi.DDT;
import com.garrobex.cpm.CpmProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * The device's part, for the tests and the start: what Android, its battery service, its package
 * manager and its power manager do around the app.
 */
public final class Device {

    private Device() {
    }

    /**
     * The Robolectric application for the current test; every helper goes through it, so they all
     * act on the same package manager, activity manager, receivers and broadcasts.
     */
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts a fresh app process: sets the device's clock to now and its memory to half free,
     * clears the app's and the stand-ins' singletons left by an earlier test, registers the power
     * manager's provider, grants the permissions the manifest asks for and runs the app's
     * AsyncTasks on the main thread, once the current work is done.
     */
    public static void boot() {
        // Sets the simulated wall clock to real time, so timestamps the app derives from
        // currentTimeMillis fall near the present rather than near the simulated clock's start.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        // Static fields outlive a single test in the same class loader, so an instance built
        // against an earlier test's application would otherwise be reused; each listed class keeps
        // its instance in sInstance.
        for (Class<?> singleton : new Class<?>[] {NotificationsDirector.class, MemoryAnalyzer.class,
                BatteryDrainAnalyzer.class, BatteryHistoryCleaner.class, BatteryHistoryRecorder.class}) {
            ReflectionHelpers.setStaticField(singleton, "sInstance", null);
        }
        ReflectionHelpers.setStaticField(ContextualBatteryAnalyzer.class, "sTask", null);
        // The helper is closed before its reference is dropped, so the connection opened in an
        // earlier test is released rather than left open behind a new helper.
        final DatabaseHelper database = ReflectionHelpers.getStaticField(DatabaseHelper.class, "sDatabaseHelper");
        if (database != null) {
            database.close();
            ReflectionHelpers.setStaticField(DatabaseHelper.class, "sDatabaseHelper", null);
        }
        ReflectionHelpers.setStaticField(BatteryCenterApplication.class, "sService", null);
        ReflectionHelpers.setStaticField(BatteryCenterApplication.class, "sLastBatteryStatus", null);
        ReflectionHelpers.setStaticField(TelemetryManager.class, "sTelemetryManager", null);
        ReflectionHelpers.setStaticField(TelemetryManager.class, "sClientInfo", null);
        ReflectionHelpers.setStaticField(Utils.class, "sCachedAppAllowedForceStopMap", null);
        // Reset to true rather than null: a fresh process begins with this flag raised.
        ReflectionHelpers.setStaticField(AutoRunAppsUtils.class, "sNeedRestrictUserPrompt", true);
        ReflectionHelpers.setStaticField(DDT.class, "sContext", null);
        ReflectionHelpers.setStaticField(BatteryStatsHelper.class, "sStats", null);
        // The map is emptied in place rather than replaced, so any code holding the same map sees
        // it empty too.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(BatteryStatsHelper.class, "sAppPower").clear();
        // Drops the processes and per-process memory that DeviceActivityManager keeps in static
        // fields.
        DeviceActivityManager.clear();
        // 4 GiB total, 2 GiB available and a 200 MiB threshold: available is half of total and
        // above the threshold, so lowMemory comes out false.
        memory(4L << 30, 2L << 30, 200L << 20);
        // The monitoring service's maps, snapshot time, notification id counter and battery
        // capacity are put back to their starting values, as a new process would have them.
        BatteryCenterMonitoringService.sSnapshotMap.clear();
        BatteryCenterMonitoringService.sDrainAppWatchMap.clear();
        BatteryCenterMonitoringService.sSnapShotTimeStamp = -1;
        BatteryCenterMonitoringService.appNotifyId = Utils.APP_NOTIFY_ID_START;
        BatteryCenterMonitoringService.sBatteryCapacity = Utils.DEFAULT_BATTERY_CAPACITY;
        final Handler main = new Handler(Looper.getMainLooper());
        // AsyncTasks are posted to the main looper instead of a background pool, so they run only
        // when the test idles the main looper, in order with other main-thread work.
        ShadowPausedAsyncTask.overrideExecutor(main::post);
        // Registers CpmProvider under the authority the app queries, so lookups through that
        // authority reach a live provider; a test can shut it down afterwards.
        Robolectric.setupContentProvider(CpmProvider.class, AppConfigUtils.AUTHORITY);
        // Granted at runtime so permission checks pass; a test may deny one later, as the
        // optional-rows test does with the task permission.
        shadowOf(app()).grantPermissions("android.permission.PACKAGE_USAGE_STATS",
                Utils.REAL_GET_TASKS_PERMISSION, "android.permission.FORCE_STOP_PACKAGES",
                "android.permission.BATTERY_STATS", "android.permission.RECEIVE_BOOT_COMPLETED");
    }

    /**
     * Installs an app with a launcher activity, for the package manager and for LauncherApps.
     */
    public static void installApp(String packageName, String label, int uid, boolean system) {
        // One ApplicationInfo is shared by the package, the activity and the launcher entry, so
        // uid, label and system flag agree in every lookup.
        final ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = packageName;
        appInfo.uid = uid;
        appInfo.nonLocalizedLabel = label;
        // Only FLAG_SYSTEM is set for a system app; all other flags stay clear.
        appInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        final PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = appInfo;
        shadowOf(app().getPackageManager()).installPackage(packageInfo);
        // Every installed app gets this app's own launcher icon, so icon lookups for it return a
        // drawable.
        shadowOf(app().getPackageManager()).setApplicationIcon(packageName,
                app().getDrawable(R.mipmap.ic_launcher));

        // The launcher activity is always named after the package plus .Main, e.g. com.example.x
        // gets com.example.x.Main.
        final ComponentName component = new ComponentName(packageName, packageName + ".Main");
        final IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The activity and its MAIN/LAUNCHER filter let package-manager queries for launcher
        // intents find the app.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(component, filter);

        final ActivityInfo activityInfo = new ActivityInfo();
        activityInfo.packageName = packageName;
        activityInfo.name = component.getClassName();
        activityInfo.applicationInfo = appInfo;
        activityInfo.nonLocalizedLabel = label;
        final UserHandle user = Process.myUserHandle();
        // LauncherActivityInfo is built reflectively from the internal info; the
        // IncrementalStatesInfo reports the package as not loading, with progress 1.
        final LauncherActivityInfo launcherInfo = ReflectionHelpers.callConstructor(
                LauncherActivityInfo.class, ClassParameter.from(Context.class, app()),
                ClassParameter.from(LauncherActivityInfoInternal.class,
                        new LauncherActivityInfoInternal(activityInfo,
                                new IncrementalStatesInfo(false, 1f, 0), user)));
        // Registered under the process's own user, so LauncherApps queries for that user list the
        // app.
        shadowOf((LauncherApps) app().getSystemService(Context.LAUNCHER_APPS_SERVICE))
                .addActivity(user, launcherInfo);
    }

    /**
     * Sets the device's memory figures, in bytes.
     */
    public static void memory(long total, long available, long threshold) {
        final ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = total;
        info.availMem = available;
        info.threshold = threshold;
        // lowMemory is derived, not passed: it is true when available is at or below the
        // threshold, e.g. 200 MiB available against a 200 MiB threshold counts as low.
        info.lowMemory = available <= threshold;
        // Only the figures getMemoryInfo returns change; per-process memory comes from
        // DeviceActivityManager.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    /**
     * Sends the battery service's sticky broadcast, and runs what it sets off, at once.
     */
    public static void battery(int level, boolean charging) {
        // Scale is fixed at 100, so level reads as a percentage. Charging adds AC power and a max
        // charging current of 1500000; discharging sends unplugged and -1. Being sticky, the last
        // status also reaches receivers registered later.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, charging
                        ? BatteryManager.BATTERY_STATUS_CHARGING
                        : BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, charging ? BatteryManager.BATTERY_PLUGGED_AC : 0)
                .putExtra("max_charging_current", charging ? 1500000 : -1));
        // Idling delivers the broadcast to registered receivers and runs what they post before
        // returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates the monitoring service the app asked to start, as Android would.
     */
    public static BatteryCenterMonitoringService startService() {
        // Only create() runs, not a start command; idling afterwards runs what onCreate posted.
        final ServiceController<BatteryCenterMonitoringService> controller =
                Robolectric.buildService(BatteryCenterMonitoringService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Runs what is queued on the main thread, a frame at a time, and waits for the loaders' background work.
     */
    public static void settle() {
        // First runs what is already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
        // Ends only after three rounds in a row find the looper idle; a round with pending work
        // resets the count, so work posted late by a background thread is still picked up.
        for (int quiet = 0; quiet < 3; ) {
            // 17 ms of simulated time is about one 60 Hz frame, letting delayed messages due
            // within that span run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            try {
                // A real sleep gives background threads, such as loader work outside the looper,
                // time to post results before the idle check.
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
        }
    }

    /**
     * Settles until the condition holds, for at most five seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        // Up to 100 settles; each sleeps at least three times 15 ms, so the real wait is bounded
        // near 4.5 s plus the work itself.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            settle();
        }
        // Checked once more after the loop, so a condition reached during the last settle still
        // passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }

    /**
     * Draws the activity's window into a PNG under target/screens.
     */
    public static File screenshot(Activity activity, String name) throws IOException {
        // Settles first so pending layout has run; a decor view of zero width or height would make
        // createBitmap throw.
        settle();
        final View root = activity.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and a file of the same name is
        // overwritten.
        final File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
