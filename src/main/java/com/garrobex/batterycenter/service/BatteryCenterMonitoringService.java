/*
 * Runs as a started Android service that watches battery broadcasts and carries out notification
 * actions. A receiver for the sticky battery-changed broadcast turns each broadcast into a
 * percentage and passes it to handleBatteryEvent, which sends level and charging events to
 * registered listeners; a second receiver starts ContextualBatteryAnalyzer when power-save mode
 * changes. onStartCommand reads boolean extras from notification action intents and dispatches to
 * one handler, which stops an app, opens a screen or marks an app as do-not-notify; most handlers
 * also cancel the matching notification through NotificationsDirector. The static requestForNotify
 * and requestForAppMemoryNotify decide whether a drain or low-memory notification may be posted,
 * using user preferences, per-package AppNotifyEntry records from DatabaseHelper and time limits,
 * and draw new ids from the shared appNotifyId counter.
 */
package com.garrobex.batterycenter.service;

import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.BatteryStats;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.Log;

import bb.android.internal.os.BbBatteryStatsHelper;

import com.garrobex.batterycenter.AppConfigListActivity;
import com.garrobex.batterycenter.AppConfigUtils;
import com.garrobex.batterycenter.AppMemoryActivity;
import com.garrobex.batterycenter.AppNotifyEntry;
import com.garrobex.batterycenter.AppSnapShot;
import com.garrobex.batterycenter.AutoRunAppsUtils;
import com.garrobex.batterycenter.AutoStartlistActivity;
import com.garrobex.batterycenter.BatteryCenterApplication;
import com.garrobex.batterycenter.ContextualBatteryAnalyzer;
import com.garrobex.batterycenter.NotificationsDirector;
import com.garrobex.batterycenter.R;
import com.garrobex.batterycenter.Utils;
import com.garrobex.batterycenter.database.DatabaseHelper;
import com.garrobex.batterycenter.listener.BatteryLevelChangedEventListener;
import com.garrobex.batterycenter.listener.BatteryLevelEventListener;
import com.garrobex.batterycenter.listener.ChargingEventListener;
import com.garrobex.batterycenter.model.AppConfig;
import com.garrobex.batterycenter.model.BatteryLevelEvent;
import com.garrobex.batterycenter.model.ChargingEvent;
import com.garrobex.batterycenter.settings.SettingsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BatteryCenterMonitoringService extends Service {
    public static final String TAG = BatteryCenterMonitoringService.class.getSimpleName();

    public static Map<String, AppSnapShot> sSnapshotMap = new HashMap<String, AppSnapShot>();

    public static Map<String, Long> sDrainAppWatchMap = new HashMap<String, Long>();

    /**
     * Static counter shared by requestForNotify and requestForAppMemoryNotify; it is
     * pre-incremented before use, so the first id handed out is APP_NOTIFY_ID_START + 1. An id
     * stays stored on the AppNotifyEntry, so the counter only advances when a package gets its
     * first id for a given notification kind.
     */
    public static int appNotifyId = Utils.APP_NOTIFY_ID_START;

    public static int sPendingIntentRequestCode = 0;

    public static long sSnapShotTimeStamp = Utils.INVALID_TIMESTAMP_VALUE;

    public static double sBatteryCapacity = Utils.DEFAULT_BATTERY_CAPACITY;

    /**
     * Intent extra keys for notification actions. Each action key is read as a boolean flag by
     * onStartCommand, and PACKAGE_NAME carries the target package for the handlers that need one.
     */
    public static final String PACKAGE_NAME = "packageName";
    public static final String STOP_APP = "stopApp";
    public static final String APP_CONFIG_SETTINGS = "appConfigSettings";
    public static final String AUTO_RUN_SETTINGS = "autoRunSettings";
    public static final String DO_NOT_NOTIFY_APP = "doNotNotifyApp";
    public static final String STOP_MEMORY_APP = "stopMemoryApp";
    public static final String DO_NOT_NOTIFY_MEMORY_APP = "doNotNotifyMemoryApp";
    public static final String IGNORE_CHARGE_REMINDER = "ignoreChargeReminder";
    public static final String LAUNCH_SETTINGS = "launchSettings";
    public static final String MEMORY_SETTINGS = "launchMemoryView";

    /**
     * Last level passed to the level-changed listeners; it stays null until the first battery
     * broadcast arrives, and that first broadcast is handled differently in
     * notifyBatteryLevelChangedEventListener.
     */
    private BatteryLevelEvent mLastBatteryEvent = null;
    /**
     * Created in onCreate and queried on each getTimeRemaining call, so getTimeRemaining must not
     * run before onCreate.
     */
    private BbBatteryStatsHelper mStatsHelper;
    /**
     * Seeded from BatteryManager in onCreate and then changed only by handleBatteryEvent, after
     * the charging listeners have run.
     */
    private boolean mChargingStatus = false;
    /**
     * Reported as 100 until the first battery broadcast has been handled.
     */
    private int mBatteryLevel = 100;
    /**
     * Marks both an absent charger-current extra and an AppNotifyEntry id that has not been
     * assigned yet.
     */
    private static final int INVALID_VALUE = -1;
    /**
     * Compared case-insensitively in requestForAppMemoryNotify so this package never gets a
     * low-memory notification for itself.
     */
    private static final String BATTERY_CENTER_PACKAGE_NAME = "com.garrobex.batterycenter";

    /**
     * Returns false when the battery system service is unavailable; only used to seed
     * mChargingStatus in onCreate.
     */
    private boolean isCharging(Context context) {
        BatteryManager bm;

        bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        if (bm != null) {
            return bm.isCharging();
        }

        return false;
    }

    public BatteryCenterMonitoringService() {

    }

    private List<BatteryLevelChangedEventListener> mBatteryLevelChangedEventListeners =
            new ArrayList<BatteryLevelChangedEventListener>();
    private List<BatteryLevelEventListener> mBatteryLevelEventListeners =
            new ArrayList<BatteryLevelEventListener>();
    private List<ChargingEventListener> mChargingEventListeners =
            new ArrayList<ChargingEventListener>();

    /**
     * Ordering for each broadcast: derive the percentage, then let handleBatteryEvent update the
     * level and compare charging state.
     */
    private BroadcastReceiver mBatteryChangeEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final int maxChargerCurrent = intent.getIntExtra("max_charging_current", INVALID_VALUE);
            // Both extras default to 1, so a missing scale cannot divide by zero. Integer division
            // truncates: level 2 with scale 3 gives 66, level 45 with scale 100 gives 45, and if
            // both extras are missing the result is 100.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 1);
            int batteryLevel = level * 100 / scale;
            handleBatteryEvent(batteryLevel, Utils.isCharging(intent), maxChargerCurrent);
        }
    };

    /**
     * Any power-save mode change, in either direction, restarts the contextual analysis; the
     * intent itself is not inspected.
     */
    private BroadcastReceiver mPowerSaverModeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            ContextualBatteryAnalyzer.startAnalyzing();
        }
    };

    /**
     * Returns null, so clients cannot bind; the service only runs through startService and
     * onStartCommand.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "Binding battery center monitoring service");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Creating battery center monitoring service");
        // Charging state is read before the receivers are registered. Registering for the sticky
        // battery-changed broadcast delivers the current battery intent at once, and seeding the
        // flag first keeps that first delivery from being reported as a charger connect or
        // disconnect.
        mChargingStatus = isCharging(this);
        mStatsHelper = new BbBatteryStatsHelper(this, false);
        mStatsHelper.create(null);
        BatteryCenterApplication.getApplication();
        // Called before either receiver is registered, so it runs before any battery event is
        // handled.
        BatteryCenterApplication.initializeService(this);
        registerReceiver(mBatteryChangeEventReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        registerReceiver(mPowerSaverModeChangeReceiver, new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Destroying battery center monitoring service");
        // Listeners are dropped before the receivers are unregistered; a listener that wants
        // events again must be re-added to a new service instance.
        mBatteryLevelChangedEventListeners.clear();
        mBatteryLevelEventListeners.clear();
        mChargingEventListeners.clear();
        unregisterReceiver(mBatteryChangeEventReceiver);
        unregisterReceiver(mPowerSaverModeChangeReceiver);
    }

    /**
     * Duplicate registrations are ignored through contains, which uses the listener's equals.
     * Listeners are called in the order they were added.
     */
    public void addBatteryLevelChangedEventListener(BatteryLevelChangedEventListener listener) {
        if (!mBatteryLevelChangedEventListeners.contains(listener)) {
            mBatteryLevelChangedEventListeners.add(listener);
        }
    }

    public void addBatteryLevelEventListener(BatteryLevelEventListener listener) {
        if (!mBatteryLevelEventListeners.contains(listener)) {
            mBatteryLevelEventListeners.add(listener);
        }
    }

    public void addChargingEventListener(ChargingEventListener listener) {
        if (!mChargingEventListeners.contains(listener)) {
            mChargingEventListeners.add(listener);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        Log.d(TAG, "Started battery center monitoring service");
        // Because START_STICKY is returned, the system may restart this service with a null
        // intent, which this check skips. Only the first flag found in the else-if chain is acted
        // on, so an intent with several flags set runs a single handler.
        if (intent != null) {
            // handle app low battery notification Actions
            if (intent.getBooleanExtra(BatteryCenterMonitoringService.STOP_APP, false)) {
                stopApp(BatteryCenterMonitoringService.this,
                        intent.getStringExtra(BatteryCenterMonitoringService.PACKAGE_NAME));
            } else if (intent.getBooleanExtra(BatteryCenterMonitoringService.APP_CONFIG_SETTINGS, false)) {
                appConfigSettings(BatteryCenterMonitoringService.this,
                        intent.getStringExtra(BatteryCenterMonitoringService.PACKAGE_NAME));
            } else if (intent.getBooleanExtra(BatteryCenterMonitoringService.AUTO_RUN_SETTINGS, false)) {
                autoRunSettings(BatteryCenterMonitoringService.this,
                        intent.getStringExtra(BatteryCenterMonitoringService.PACKAGE_NAME));
            } else if (intent.getBooleanExtra(BatteryCenterMonitoringService.DO_NOT_NOTIFY_APP, false)) {
                doNotNotifyApp(BatteryCenterMonitoringService.this,
                        intent.getStringExtra(BatteryCenterMonitoringService.PACKAGE_NAME));
            } else if (intent.getBooleanExtra(BatteryCenterMonitoringService.STOP_MEMORY_APP, false)) {
                // handle low memory notification actions
                stopMemoryApp(BatteryCenterMonitoringService.this,
                        intent.getStringExtra(BatteryCenterMonitoringService.PACKAGE_NAME));
            } else if (intent.getBooleanExtra(BatteryCenterMonitoringService.DO_NOT_NOTIFY_MEMORY_APP, false)) {
                doNotNotifyMemoryApp(BatteryCenterMonitoringService.this,
                        intent.getStringExtra(BatteryCenterMonitoringService.PACKAGE_NAME));
            } else if (intent.getBooleanExtra(BatteryCenterMonitoringService.MEMORY_SETTINGS, false)) {
                launchMemoryView(BatteryCenterMonitoringService.this,
                        intent.getStringExtra(BatteryCenterMonitoringService.PACKAGE_NAME));
            } else if (intent.getBooleanExtra(BatteryCenterMonitoringService.IGNORE_CHARGE_REMINDER,
                    false)) {
                // Records the user's choice to ignore the charge reminder; no notification is
                // cancelled here.
                BatteryCenterApplication.setRemindBatteryChargingIgnored(true, "notification");
            } else if (intent.getBooleanExtra(BatteryCenterMonitoringService.LAUNCH_SETTINGS, false)) {
                launchSettingsActivity(BatteryCenterMonitoringService.this);
            }
        }
        // Asks the system to recreate the service if its process is killed, which restarts battery
        // monitoring.
        return START_STICKY;
    }

    public boolean isPowerSaveMode() {
        // The system service is used without a null check, unlike isCharging(Context).
        final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        return powerManager.isPowerSaveMode();
    }

    public boolean isCharging() {
        return mChargingStatus;
    }

    public final int getBatteryLevel() {
        return mBatteryLevel;
    }

    /**
     * Result is in the same unit as SystemClock.elapsedRealtime. The elapsed time is multiplied by
     * Utils.MICROSECONDS_PER_MILLISECOND before the stats call, and the returned value is divided
     * by the same constant. The current mChargingStatus picks charge time or battery time.
     */
    public final long getTimeRemaining() {
        // clearStats runs before each getStats call on this helper.
        mStatsHelper.clearStats();
        BatteryStats stats = mStatsHelper.getStats();
        long elapsedTime = SystemClock.elapsedRealtime() * Utils.MICROSECONDS_PER_MILLISECOND;
        if (mChargingStatus) {
            return stats.computeChargeTimeRemaining(elapsedTime) / Utils.MICROSECONDS_PER_MILLISECOND;
        } else {
            return stats.computeBatteryTimeRemaining(elapsedTime) / Utils.MICROSECONDS_PER_MILLISECOND;
        }
    }

    /**
     * Ordering matters here. The level is stored first, so getBatteryLevel is already current
     * inside listeners. Level-changed listeners only fire when the level differs from the last
     * one, while level listeners fire on every broadcast. A ChargingEvent is built only when the
     * charging state flips, and mChargingStatus is updated only after the charging listeners run,
     * so isCharging() still returns the previous state inside them.
     */
    private void handleBatteryEvent(int batteryLevel, boolean batteryCharging, int maxChargerCurrent) {
        Log.d(TAG, "Handling battery event for level " + batteryLevel);

        mBatteryLevel = batteryLevel;
        BatteryLevelEvent be = new BatteryLevelEvent(batteryLevel);
        notifyBatteryLevelChangedEventListener(be);
        notifyBatteryLevelEventListener(be);
        if (mChargingStatus != batteryCharging) {
            ChargingEvent ce;
            if (batteryCharging) {
                // On connect the current is divided by 1000 unless it is INVALID_VALUE: 1500000
                // becomes 1500, and -1 stays -1. On disconnect the raw extra is passed unchanged.
                int chargingCurrent = maxChargerCurrent;
                if (chargingCurrent != INVALID_VALUE) {
                    chargingCurrent /= 1000;
                }
                ce = new ChargingEvent(ChargingEvent.CHARGER_CONNECTED, chargingCurrent, batteryLevel);
            } else {
                ce = new ChargingEvent(ChargingEvent.CHARGER_DISCONNECTED, maxChargerCurrent, batteryLevel);
            }
            notifyChargingEventListeners(ce);
            mChargingStatus = batteryCharging;
        }
    }

    /**
     * The first broadcast only records the level and sends a status broadcast, using -1 for the
     * last three values and the current mChargingStatus; no listener is called. After that,
     * listeners receive the previous and new events, for example 50 then 49, and the new event
     * becomes the baseline. An unchanged level leaves the baseline as it is.
     */
    private void notifyBatteryLevelChangedEventListener(BatteryLevelEvent be) {
        if (mLastBatteryEvent == null) {
            mLastBatteryEvent = be;
            Log.d(TAG, "no last BatteryLevelEvent, not notifying BatteryLevelChangeEventListeners");
            BatteryCenterApplication.broadcastBatteryStatus(mChargingStatus,
                    be.level,
                    -1,
                    -1,
                    -1);
            return;
        }

        if (mLastBatteryEvent.level == be.level) {
            Log.d(TAG, "Level did not change, not notifying BatteryLevelChangeEventListeners");
            return;
        }

        for (BatteryLevelChangedEventListener listener : mBatteryLevelChangedEventListeners) {
            listener.onBatteryLevelChangedEvent(mLastBatteryEvent, be);
        }
        mLastBatteryEvent = be;
    }

    private void notifyBatteryLevelEventListener(BatteryLevelEvent be) {
        for (BatteryLevelEventListener listener : mBatteryLevelEventListeners) {
            listener.onBatteryLevelEvent(be);
        }
    }

    private void notifyChargingEventListeners(ChargingEvent ce) {
        for (ChargingEventListener listener : mChargingEventListeners) {
            listener.onChargingEvent(ce);
        }
    }

    /**
     * The package name goes to AppConfigListActivity as the extra
     * notification_configure_package_name. The activity is started from a service context, so
     * FLAG_ACTIVITY_NEW_TASK is needed. After that, the package's foreground drain notification is
     * cancelled if the package has a stored entry.
     */
    private void appConfigSettings(final Context context, String packageName) {
        Intent intent = new Intent();
        // Launch app config activity
        intent.setClass(this, AppConfigListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("notification_configure_package_name", packageName);
        startActivity(intent);
        Log.d(TAG, "Go to app config settings");
        // Cancel the notify
        AppNotifyEntry appNotifyEntry = DatabaseHelper.getInstance(context).
                getNotificationEntry(packageName);
        if (appNotifyEntry != null) {
            NotificationsDirector notificationsDirector =
                    NotificationsDirector.getInstance(context);
            int notifyId = appNotifyEntry.getDrainForegroundId();
            notificationsDirector.cancelSingleAppNotification(notifyId);
        }
        // Close system dialogs
        Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(it);
    }

    /**
     * Unlike appConfigSettings, no package is passed to the activity. Only the background drain
     * notification id is cancelled, because this action belongs to the background drain
     * notification.
     */
    private void autoRunSettings(final Context context, String packageName) {
        // Launch auto run activity
        Intent intent = new Intent();
        intent.setClass(this, AutoStartlistActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        Log.d(TAG, "Go to auto run settings");
        // Cancel the notify
        AppNotifyEntry appNotifyEntry = DatabaseHelper.getInstance(context).
                getNotificationEntry(packageName);
        if (appNotifyEntry != null) {
            NotificationsDirector notificationsDirector =
                    NotificationsDirector.getInstance(context);
            int notifyId = appNotifyEntry.getDrainBackgroundId();
            notificationsDirector.cancelSingleAppNotification(notifyId);
        }
        // Close system dialogs
        Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(it);
    }

    /**
     * A null package does nothing. The app is stopped first, and then each of its drain
     * notification ids that is set is cancelled. When the package has no stored entry its ids
     * cannot be known, so every notification is cancelled instead.
     */
    private static void stopApp(Context context, String packageName) {
        if (packageName != null) {
            Utils.stopApp(context, packageName);
            final NotificationsDirector notificationsDirector =
                    NotificationsDirector.getInstance(context);
            AppNotifyEntry appNotifyEntry = DatabaseHelper.getInstance(context).
                    getNotificationEntry(packageName);
            Log.d(TAG, "Stop apps: " + packageName);
            if (appNotifyEntry != null) {
                int notifyId = appNotifyEntry.getDrainBackgroundId();
                if (notifyId != INVALID_VALUE) {
                    notificationsDirector.cancelSingleAppNotification(notifyId);
                }
                notifyId = appNotifyEntry.getDrainForegroundId();
                if (notifyId != INVALID_VALUE) {
                    notificationsDirector.cancelSingleAppNotification(notifyId);
                }
            } else {
                Log.d(TAG, "Can't find entry for: " + packageName +
                        " cancel all notification");
                notificationsDirector.cancelAllNotification();
            }
        }
    }

    /**
     * Marks the package so requestForNotify returns -1 for it from now on, through
     * isDrainDoNotNotify. If no entry exists, a new one is created and all notifications are
     * cancelled, because the ids to cancel are unknown. In both cases the entry is written back
     * through insertNotificationEntry with the flag set.
     */
    private void doNotNotifyApp(Context context, String packageName) {
        if (packageName != null) {
            final NotificationsDirector notificationsDirector = NotificationsDirector.
                    getInstance(context);
            AppNotifyEntry appNotifyEntry = DatabaseHelper.getInstance(context).
                    getNotificationEntry(packageName);
            if (appNotifyEntry != null) {
                Log.d(TAG, "Disable notification for: " + packageName);
                int notifyId = appNotifyEntry.getDrainBackgroundId();
                if (notifyId != INVALID_VALUE) {
                    notificationsDirector.cancelSingleAppNotification(notifyId);
                }
                notifyId = appNotifyEntry.getDrainForegroundId();
                if (notifyId != INVALID_VALUE) {
                    notificationsDirector.cancelSingleAppNotification(notifyId);
                }
            } else {
                Log.d(TAG, "Can't find entry for: " + packageName +
                        " creating a new one");
                appNotifyEntry = new AppNotifyEntry(packageName);
                notificationsDirector.cancelAllNotification();
            }
            // disable further notification
            appNotifyEntry.setDrainDoNotNotify(true);
            DatabaseHelper.getInstance(context).insertNotificationEntry(appNotifyEntry);
        }
    }

    private void launchSettingsActivity(Context context) {
        // addNextIntentWithParentStack also adds the parent activities declared for
        // SettingsActivity, so Back leads through them rather than out of the app.
        Intent intent = new Intent(context, SettingsActivity.class);
        // Launch settings together with its parent activity stack
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        taskStackBuilder
                .addNextIntentWithParentStack(intent);
        taskStackBuilder.startActivities();
        NotificationsDirector notificationsDirector = NotificationsDirector.getInstance(context);
        // This action comes from the contextual battery notification, so that notification is
        // cancelled instead of a per-app one.
        notificationsDirector.cancelContextualBatteryNotification();
        Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(it);
        Log.d(TAG, "launch SettingsActivity and cancel contextual battery notification");
    }

    /**
     * Cancels only the low-memory notification id, and only when it has been assigned; the package
     * name is used for the lookup and for logging, not passed to the activity.
     */
    private void launchMemoryView(Context context, String packageName) {
        // Launch Memory Settings activity
        Intent intent = new Intent();
        intent.setClass(this, AppMemoryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        Log.d(TAG, "Go to memory usage activity");
        // Cancel the notify
        AppNotifyEntry appNotifyEntry = DatabaseHelper.getInstance(context).
                getNotificationEntry(packageName);
        if (appNotifyEntry != null) {
            int notifyId = appNotifyEntry.getMemoryLowId();
            if (notifyId != INVALID_VALUE) {
                NotificationsDirector notificationsDirector =
                        NotificationsDirector.getInstance(context);
                notificationsDirector.cancelSingleAppNotification(notifyId);
                Log.d(TAG, "cancel" + packageName + " with id: " + notifyId);
            }
        }
        // Close system dialogs
        Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(it);
    }

    /**
     * Memory counterpart of stopApp. It stops the app and cancels the package's low-memory
     * notification, or cancels every notification when the package has no stored entry.
     */
    private static void stopMemoryApp(Context context, String packageName) {
        if (packageName != null) {
            NotificationsDirector notificationsDirector =
                    NotificationsDirector.getInstance(context);
            Utils.stopApp(context, packageName);
            Log.d(TAG, "Stop apps: " + packageName);
            AppNotifyEntry appNotifyEntry = DatabaseHelper.getInstance(context).
                    getNotificationEntry(packageName);
            if (appNotifyEntry != null) {
                int notifyId = appNotifyEntry.getMemoryLowId();
                if (notifyId != INVALID_VALUE) {
                    notificationsDirector.cancelSingleAppNotification(notifyId);
                    Log.d(TAG, "cancel" + packageName + " with id: " + notifyId);
                }
            } else {
                Log.d(TAG, "Can't find entry for: " + packageName +
                        " cancel all notification");
                notificationsDirector.cancelAllNotification();
            }
        }
    }

    /**
     * Memory counterpart of doNotNotifyApp. The flag it sets is checked by allowMemoryNotify, so
     * requestForAppMemoryNotify returns -1 for this package afterwards.
     */
    private void doNotNotifyMemoryApp(Context context, String packageName) {
        if (packageName != null) {
            NotificationsDirector notificationsDirector =
                    NotificationsDirector.getInstance(context);
            AppNotifyEntry appNotifyEntry = DatabaseHelper.getInstance(context).
                    getNotificationEntry(packageName);
            if (appNotifyEntry != null) {
                Log.d(TAG, "Disable notification for: " + packageName);
                int notifyId = appNotifyEntry.getMemoryLowId();

                if (notifyId != INVALID_VALUE) {
                    notificationsDirector.cancelSingleAppNotification(notifyId);
                    Log.d(TAG, "cancel" + packageName + " with id: " + notifyId);
                }
            } else {
                Log.d(TAG, "Can't find entry for: " + packageName +
                        " creating a new one");
                appNotifyEntry = new AppNotifyEntry(packageName);
                notificationsDirector.cancelAllNotification();
            }
            // disable further notification
            appNotifyEntry.setMemoryLowDoNotNotify(true);
            DatabaseHelper.getInstance(context).insertNotificationEntry(appNotifyEntry);
        }
    }

    /*
     * Decide to notify for an entry or not. Returns the notification id, or -1 if
     * no notification should be posted.
     */
    public static int requestForNotify(Context context, String packageName,
                                       boolean foreGround, long userId, int batteryLevel) {
        // Checks run in order: global preference and level threshold, then the stored entry's
        // do-not-notify flag and time limit, then the foreground or background permission. The
        // first check that fails returns -1. A level equal to the threshold still passes, so with
        // a threshold of 15, level 15 continues and level 16 returns -1.
        int notifyId = INVALID_VALUE;
        // Don't notify if the user turned drain feature off
        int lowBatteryLevelThreshold = BatteryCenterApplication.getNotifyBatteryDrainLevel();
        boolean appDrainEnabled = BatteryCenterApplication.getNotifyBatteryDrainEnabled();
        if (!appDrainEnabled || (batteryLevel > lowBatteryLevelThreshold)) {
            Log.d(TAG, "Notification not posted due user preference: " +
                    packageName + " notificationEnabled: " + appDrainEnabled +
                    " threshold: " + lowBatteryLevelThreshold);
            return notifyId;
        }
        AppNotifyEntry appNotifyEntry = DatabaseHelper.getInstance(context).
                getNotificationEntry(packageName);
        if (appNotifyEntry != null) {
            // The drain event count is incremented before the do-not-notify and time checks. The
            // entry, with its count, is written back only on the paths below that get an id.
            appNotifyEntry.incDrainEventCount(foreGround);
            if (appNotifyEntry.isDrainDoNotNotify()) {
                Log.d(TAG, "Drain notification not posted due to user choose " +
                        "not notify: " + packageName);
                return notifyId;
            } else if (!isOverLimitTime(appNotifyEntry.getDrainTimestamp(),
                    batteryLevel, context)) {
                Log.d(TAG, "Notification not posted due to time restriction: " +
                        packageName);
                return notifyId;
            }
        } else {
            // A package with no entry skips the do-not-notify and time checks, since a new entry
            // has neither set.
            appNotifyEntry = new AppNotifyEntry(packageName);
            appNotifyEntry.incDrainEventCount(foreGround);
        }
        // Check if the package is allowed to be notified
        if (foreGround) {
            // Check notification ID
            if (allowForegroundNotify(packageName, context, userId)) {
                // The stored foreground id is reused, so repeat calls for a package return the
                // same id. A new id is taken from appNotifyId only when none exists yet, and it is
                // saved with the entry.
                notifyId = appNotifyEntry.getDrainForegroundId();
                if (notifyId == INVALID_VALUE) {
                    notifyId = ++appNotifyId;
                    appNotifyEntry.setDrainForegroundId(notifyId);
                }
                // A single drain timestamp is shared by foreground and background notifications,
                // so either kind restarts the interval that isOverLimitTime checks for both.
                appNotifyEntry.setDrainNotifyTimestamp(System.currentTimeMillis());
                DatabaseHelper.getInstance(context).insertNotificationEntry(appNotifyEntry);
            }
        } else {
            if (allowBackgroundNotify(packageName, context)) {
                // Same steps as the foreground branch, but using the separate background id, so a
                // package can hold one foreground and one background drain notification at once.
                notifyId = appNotifyEntry.getDrainBackgroundId();
                if (notifyId == INVALID_VALUE) {
                    notifyId = ++appNotifyId;
                    appNotifyEntry.setDrainBackgroundId(notifyId);
                }
                appNotifyEntry.setDrainNotifyTimestamp(System.currentTimeMillis());
                DatabaseHelper.getInstance(context).insertNotificationEntry(appNotifyEntry);
            }
        }
        return notifyId;
    }

    /**
     * An app on the exclusive list is refused without looking at its config. Otherwise it is
     * refused only when an AppConfig exists and is disabled; a null config allows the
     * notification.
     */
    private static boolean allowForegroundNotify(String packageName,
                                                 Context context, long userId) {
        boolean allowed = true;
        if (AutoRunAppsUtils.isInExclusiveList(context, packageName)) {
            // it is in the exclusive list
            allowed = false;
            Log.d(TAG, "Foreground notification not posted due to app is in exclusive list: " +
                    packageName);
        } else {
            AppConfig appConfig = AppConfigUtils.getAppConfig(context,
                    packageName, userId);
            if ((appConfig != null) && !appConfig.enabled) {
                allowed = false;
                Log.d(TAG, "Foreground notification not posted for configured app: " +
                        packageName);
            }
        }
        return allowed;
    }

    /**
     * Three checks in order, and the first failure decides: the app must be allowed to be
     * force-stopped, the user must not have turned off memory notifications for it, and the memory
     * notification interval must have passed.
     */
    private static boolean allowMemoryNotify(AppNotifyEntry appNotifyEntry,
                                             Context context) {
        boolean allowed = true;
        String packageName = appNotifyEntry.getPackageName();
        if (!Utils.isAppMemoryAllowedForceStop(context, packageName)) {
            allowed = false;
            Log.d(TAG, "memory notification not posted due to app is not allowed " +
                    "to be stopped: " + packageName);
        } else if (appNotifyEntry.isMemoryLowDoNotNotify()) {
            allowed = false;
            Log.d(TAG, "memory notification not posted due to user choose " +
                    "not notify: " + packageName);
        } else if (!isMemoryNotifyOverLimitTime(context,
                appNotifyEntry.getMemoryLowTimestamp())) {
            allowed = false;
            Log.d(TAG, "App memory notification not posted due to 24 hours " +
                    "limit: " + packageName);
        }
        return allowed;
    }

    /**
     * Refused when the device has no auto-start support, when the package is restricted from
     * auto-starting, or when its auto-start entry is locked or already restricted.
     */
    private static boolean allowBackgroundNotify(String packageName, Context context) {
        boolean allowed = true;
        if (!AutoRunAppsUtils.isAppAutoStartSupported(context) ||
                AutoRunAppsUtils.isAppAutoStartRestricted(context, packageName)) {
            // Don't allow background notification if auto start is not
            // supported on the device or the app is restricted from
            // starting automatically
            allowed = false;
            Log.d(TAG, "Background notification is not shown when auto start " +
                    "is not supported or the package is restricted: " + packageName);
        } else if (AutoRunAppsUtils.isLockedOrRestrictedInAutoStartList(context, packageName)) {
            // If the app is already blocked by user or by default, no notification is required
            allowed = false;
            Log.d(TAG, "Background notification not posted due to app is not " +
                    "user configurable/is already auto start disabled: " + packageName);
        }
        return allowed;
    }

    /**
     * True when no drain notification has been recorded yet, or when the level exactly equals the
     * critical threshold resource, or when more time than the interval resource has passed. The
     * critical bypass is an equality test only: if the threshold resource were 5, level 5 would
     * bypass the interval while level 4 would not.
     */
    private static boolean isOverLimitTime(long lastDrainNotifyTimestamp, int batteryLevel,
                                           Context context) {
        return (lastDrainNotifyTimestamp == AppNotifyEntry.invalidTimestamp) ||
                (batteryLevel == context.getResources().getInteger(
                        R.integer.critical_battery_low_threshold)) ||
                (System.currentTimeMillis() - lastDrainNotifyTimestamp >
                        context.getResources().getInteger(
                                R.integer.low_battery_app_notification_interval));
    }

    /**
     * Like isOverLimitTime but without a battery-level bypass. For example, with the interval
     * resource set to N, a timestamp exactly N before now still returns false, because the
     * comparison is strict.
     */
    private static boolean isMemoryNotifyOverLimitTime(Context context,
                                                       long memoryLastNotifyTimestamp) {
        return (memoryLastNotifyTimestamp == AppNotifyEntry.invalidTimestamp) ||
                (System.currentTimeMillis() - memoryLastNotifyTimestamp >
                        context.getResources().getInteger(
                                R.integer.low_memory_notification_interval));
    }

    /*
     * Decide to notify for an entry or not. Returns the notification id, or -1 if
     * no notification should be posted.
     */
    public static int requestForAppMemoryNotify(Context context, String packageName) {
        // With the preference off, the first branch only logs and the method falls through to
        // return -1. This package is refused by name, ignoring case. A missing entry is replaced
        // by a fresh one so allowMemoryNotify can still check it.
        int notifyId = INVALID_VALUE;
        boolean memoryEnabled = BatteryCenterApplication.getNotifyMemoryDrainEnabled();
        if (!memoryEnabled) {
            Log.d(TAG, "Notification not posted due user preference: " +
                    packageName);
        } else if (packageName.equalsIgnoreCase(BATTERY_CENTER_PACKAGE_NAME)) {
            Log.d(TAG, "Notification not posted due to it is: " +
                    packageName);
            return notifyId;
        } else {
            AppNotifyEntry appNotifyEntry = DatabaseHelper.getInstance(context).
                    getNotificationEntry(packageName);
            if (appNotifyEntry == null) {
                appNotifyEntry = new AppNotifyEntry(packageName);
            }
            if (allowMemoryNotify(appNotifyEntry, context)) {
                // As with drain ids, the stored memory id is reused and a new one is taken from
                // appNotifyId only the first time. The event count and timestamp are updated only
                // when the notification is allowed, and then the entry is saved.
                notifyId = appNotifyEntry.getMemoryLowId();
                if (notifyId == INVALID_VALUE) {
                    notifyId = ++appNotifyId;
                    appNotifyEntry.setMemoryLowId(notifyId);
                }
                appNotifyEntry.incMemoryLowEventCount();
                appNotifyEntry.setMemoryLowNotifyTimestamp(System.currentTimeMillis());
                DatabaseHelper.getInstance(context).insertNotificationEntry(appNotifyEntry);
            }
        }
        return notifyId;
    }
}
