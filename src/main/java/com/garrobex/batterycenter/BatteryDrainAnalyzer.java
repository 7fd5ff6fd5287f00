package com.garrobex.batterycenter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.os.BatteryStats;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;

import bb.android.internal.os.BbBatteryStatsHelper;
import bb.android.internal.os.BbUserHandle;

import com.android.internal.os.BatterySipper;
import com.garrobex.batterycenter.database.DatabaseHelper;
import com.garrobex.batterycenter.listener.BatteryLevelChangedEventListener;
import com.garrobex.batterycenter.model.AppConfig;
import com.garrobex.batterycenter.model.AppRecommendation;
import com.garrobex.batterycenter.model.BatteryLevelEvent;
import com.garrobex.batterycenter.service.BatteryCenterMonitoringService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Detects rapid battery drain and the apps causing it.
 */
public class BatteryDrainAnalyzer implements BatteryLevelChangedEventListener {
    /**
     * Detects drain in two stages. The device-level rate must reach the threshold before per-app
     * snapshots are taken. An app is reported only once its per-app rate has stayed at or above
     * the threshold for at least five minutes in total.
     */
    public static final String TAG = "BatteryDrainAnalyzer";
    private static BatteryDrainAnalyzer sInstance = null;
    private static final List<String> EXCLUDED_PACKAGES;
    private DatabaseHelper mDatabaseHelper = null;
    private final Context mContext;
    private BbBatteryStatsHelper mStatsHelper;
    /**
     * Shared by two checks: device drop in battery-level points per hour, and per-app drain as a
     * percent of battery capacity per hour.
     */
    private final double DRAIN_DETECTION_PERCENTAGE = 7.5;
    static {
        EXCLUDED_PACKAGES = Arrays.asList(
                new String[] {
                        "com.garrobex.batterycenter",
                        "system",
                        "com.android.settings",
                        "com.android.systemui",
                        "kworker",
                        "surfaceflinger"
                }
         );
    }

    /**
     * Singleton; the Context from the first getInstance call is kept for the life of the process.
     */
    private BatteryDrainAnalyzer(Context context) {
        mContext = context;
        mDatabaseHelper = DatabaseHelper.getInstance(context);
        mStatsHelper = new BbBatteryStatsHelper(context, true);
        mStatsHelper.create(null);
    }

    /**
     * The first caller's Context wins; later contexts are ignored.
     */
    public static BatteryDrainAnalyzer getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BatteryDrainAnalyzer(context);
        }
        return sInstance;
    }

    /**
     * Checks if the drain rate over this time interval is trending towards >= 7.5% per hour.
     *
     * @param lastEvent The previous battery level event.
     * @param event     The current battery level event.
     */
    private boolean isIntervalTrendingTowardsRapidDrain(BatteryLevelEvent lastEvent, BatteryLevelEvent event) {

        double drainPercentPerHour;

        // Level drop scaled to one hour. For example, 50 to 49 over 8 minutes is 1 × (3,600,000 /
        // 480,000) = 7.5, which just meets the threshold.
        drainPercentPerHour = (lastEvent.level - event.level) * (Utils.MILLISECONDS_PER_HOUR / (double) (event.getTimestamp() - lastEvent.getTimestamp()));
        Log.i(TAG, "Drain per hour is trending towards " + drainPercentPerHour + "%");
        return  drainPercentPerHour >= DRAIN_DETECTION_PERCENTAGE;
    }

    /**
     * This method takes the actions to recommend foreground App when
     * a rapid battery drain is detected while user is interacting with device
     *
     * @param pkg package with the highest drain
     * @param pkgUid package uid with the highest drain
     */
    private void handleForegroundRecommendationList(String pkg, int pkgUid) {

        // check invalid package name
        if (pkg == null) {
            Log.w(TAG, "invalid package name");
            return;
        }

        LauncherApps appLauncher = (LauncherApps)mContext.getSystemService(
                Context.LAUNCHER_APPS_SERVICE);
        UserManager userManager = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
        UserHandle userHandle = BbUserHandle.getHandleForUid(pkgUid);
        long userId = userManager.getSerialNumberForUser(userHandle);

        AppConfig appConfig = AppConfigUtils.getAppConfig(mContext, pkg, userId);

        // the app counts as disabled unless it has a config that is enabled
        boolean isDefaultDisabled = true;
        if ((appConfig != null) && appConfig.enabled) {
            isDefaultDisabled = false;

        }

        List<LauncherActivityInfo> appList = appLauncher.getActivityList(pkg, userHandle);

        // recommend only disabled apps that have launcher activities
        if (isDefaultDisabled && appList != null && appList.size() > 0) {
            Log.d(TAG, "Detected rapid drain caused by package " + pkg + " and user " + userId);

            //don't recommend blocking this app if it's in the exclusive incompatible list
            if (!AutoRunAppsUtils.isInExclusiveList (mContext, pkg)) {
                recommendAppForConfiguration(pkg, userId);
            }
        }
    }

    private void recommendAppForConfiguration(String packageWithHighestDrain, long serialNumber) {
        mDatabaseHelper.insertAppRecommendations(new AppRecommendation(AppRecommendation.TYPE_APP_CONFIGURATION, packageWithHighestDrain, serialNumber));
        mContext.sendBroadcast(new Intent("com.garrobex.batterycenter.RECOMMENDATIONS_CHANGED"));
    }

    /**
     * Snapshots and watch times are kept per package and user, as one package can be installed
     * in more than one profile.
     */
    private static String getSnapshotKey(String packageName, int userId) {
        return packageName + "/" + userId;
    }

    private boolean isExcludedPackage(String pkgName) {
        for (String excludedPackage:EXCLUDED_PACKAGES) {
            // Prefix match, so subpackages and any name starting with an entry are excluded too.
            if (pkgName.startsWith(excludedPackage)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Detect if there is an excessive battery drain.  For each app, this measures the usage since the
     * previous snapshot and handles apps draining at least 7.5% per hour, then stores a new snapshot.
     *
     * @param event the current battery level event, include time stamp and current battery level
     */
    private void updateSnapShotAndDetectDrain(BatteryLevelEvent event) {
        Map<String, AppSnapShot> tempSnapShotMap = new HashMap<>();

        List<BatterySipper> usageList;
        double batteryCapacity = Utils.getBatteryCapacity(mContext);
        long previousTimeStamp = BatteryCenterMonitoringService.sSnapShotTimeStamp;
        Log.d(TAG, "The battery capacity is: " + batteryCapacity);

        UserManager um = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
        List<UserHandle> profiles = um.getUserProfiles();
        mStatsHelper.clearStats();
        mStatsHelper.refreshStats(BatteryStats.STATS_SINCE_UNPLUGGED, profiles);

        usageList = mStatsHelper.getUsageList();
        if (usageList == null) {
            Log.d(TAG, "usage list is null, skipping");
            BatteryCenterMonitoringService.sSnapshotMap.clear();
            BatteryCenterMonitoringService.sSnapShotTimeStamp = Utils.INVALID_TIMESTAMP_VALUE;
            return;
        }

        for (BatterySipper sipper : usageList) {
            String sipperPackageName = sipper.packageWithHighestDrain;

            if ( sipperPackageName != null && BatterySipper.DrainType.APP.equals(sipper.drainType) &&
                    !isExcludedPackage(sipperPackageName)) {

                long currentForegroundTime = Utils.getForegroundTime(mContext, previousTimeStamp, event.getTimestamp(), sipperPackageName);
                String snapshotKey = getSnapshotKey(sipperPackageName, sipper.userId);
                // A package needs both a previous timestamp and its own earlier snapshot. A newly
                // seen package only gets a baseline this round.
                if (previousTimeStamp != Utils.INVALID_TIMESTAMP_VALUE && BatteryCenterMonitoringService.sSnapshotMap.containsKey(snapshotKey)) {

                    double drainDelta = sipper.totalPowerMah - BatteryCenterMonitoringService.sSnapshotMap.get(snapshotKey).getSipper().totalPowerMah;
                    double estimatedDrainMaPerHour = drainDelta * (Utils.MILLISECONDS_PER_HOUR / (double) (event.getTimestamp() - previousTimeStamp));
                    // Converts mAh per hour to percent of capacity. For example, 150 mAh over 30
                    // minutes is 300 mAh per hour, and on a 3000 mAh battery that is 10% per hour.
                    double estimatedDrainPercentPerHour = (estimatedDrainMaPerHour / batteryCapacity) * 100;

                    Log.d(TAG, sipperPackageName + " is draining " + String.format("%.2f", estimatedDrainPercentPerHour) + "% per hour");

                    if (estimatedDrainPercentPerHour >= DRAIN_DETECTION_PERCENTAGE) {
                        // Called while sSnapshotMap still holds the previous snapshot, which
                        // isAppForeground reads.
                        handleDrain(event, sipperPackageName, sipper.uidObj.getUid(), previousTimeStamp, event.getTimestamp(), currentForegroundTime, sipper.userId);
                    }
                }
                // Rebuilt every run from the apps in this usage list only. Apps absent now lose
                // their snapshot and start over from a baseline.
                AppSnapShot appSnapShot = new AppSnapShot(sipperPackageName, sipper, currentForegroundTime);
                tempSnapShotMap.put(snapshotKey, appSnapShot);
            }
        }
        // Replaced only after the loop so drain handling above compares against the previous
        // snapshot, not partial new data.
        BatteryCenterMonitoringService.sSnapshotMap = tempSnapShotMap;
        BatteryCenterMonitoringService.sSnapShotTimeStamp = event.getTimestamp();
    }

    /**
     *  This method executes the logic of determining whether we want to watch for consistent drain or notify
     *  the user if a consistent drain is observed
     * @param event the current battery level event
     * @param sipperPackageName  the package draining the battery in the current interval
     * @param packageUid  the uid of sipperPackageName
     * @param previousTimestamp  the timestamp of the most recent snapshot taken
     * @param currentTimestamp the timestamp of the current battery level event
     * @param totalForegroundTime the foreground time of sipperPackageName from usage stats
     * @param userId the user profile Id with the sipperPackageName
     */
    private void handleDrain(BatteryLevelEvent event, String sipperPackageName, int packageUid, long previousTimestamp,
                             long currentTimestamp, long totalForegroundTime, int userId) {
        // check invalid package name
        if (sipperPackageName == null) {
            Log.w(TAG, "invalid package name");
            return;
        }
        Log.d(TAG, "currentForegroundTime is " + totalForegroundTime);

        String snapshotKey = getSnapshotKey(sipperPackageName, userId);
        long previousWatchedAppDrainTime = BatteryCenterMonitoringService.sDrainAppWatchMap.getOrDefault(snapshotKey, 0L);
        long intervalOfDrain = currentTimestamp - previousTimestamp;
        // Drain time accumulates across consecutive drained intervals. For example, 2 + 2 + 2
        // minutes reaches 6 minutes on the third interval and triggers a notification.
        long totalDrainTime = previousWatchedAppDrainTime + intervalOfDrain;

        // If app drain has only been consistent for less than 5 min, do not notify user yet
        if (totalDrainTime < Utils.DRAIN_TIME_WATERMARK) {
            BatteryCenterMonitoringService.sDrainAppWatchMap.put(snapshotKey, totalDrainTime);
            Log.d(TAG, sipperPackageName + " have only drained consistently " + totalDrainTime / Utils.MILLISECONDS_PER_MINUTE + " minute(s), put on watch list");
        } else {
            BatteryStats batteryStats = mStatsHelper.getStats();
            long elapsedRealTime = SystemClock.elapsedRealtime() * Utils.MICROSECONDS_PER_MILLISECOND;
            long timeRemaining = batteryStats.computeBatteryTimeRemaining(elapsedRealTime);

            Log.i(TAG, "low battery notification triggered at level: " + event.level);

            NotificationsDirector notificationsDirector = NotificationsDirector.getInstance(mContext);

            boolean isForeground = isAppForeground(currentTimestamp, totalForegroundTime, sipperPackageName, userId);

            // post excessive battery usage alert
            if (isForeground) {
                Log.d(TAG, "foreground drain for package: " + sipperPackageName);
                handleForegroundRecommendationList(sipperPackageName, packageUid);
                notificationsDirector.postSingleAppForegroundNotification(sipperPackageName, userId, event.level, timeRemaining / Utils.MICROSECONDS_PER_MILLISECOND);
                // Since this app has been notified once, we can stop watching it
                BatteryCenterMonitoringService.sDrainAppWatchMap.remove(snapshotKey);

            } else {
                Log.d(TAG, "background drain for package: " + sipperPackageName);
                notificationsDirector.postSingleAppBackgroundNotification(sipperPackageName, userId, event.level);
                // Since this app has been notified once, we can stop watching it
                BatteryCenterMonitoringService.sDrainAppWatchMap.remove(snapshotKey);
            }

        }

    }

    @Override
    public void onBatteryLevelChangedEvent(BatteryLevelEvent lastEvent, BatteryLevelEvent event) {

        // Both events must exist and the last event must not occur after the current event
        if (lastEvent == null ||  event == null ||
                lastEvent.getTimestamp() > event.getTimestamp()) {
            Log.d(TAG, "Invalid last Battery Level Event");
            return;
        }

        // A rising level is treated as charging. Both maps are cleared, but the snapshot timestamp
        // is kept.
        if (lastEvent.level < event.level) {
            BatteryCenterMonitoringService.sSnapshotMap.clear();
            BatteryCenterMonitoringService.sDrainAppWatchMap.clear();
            Log.d(TAG, "Charging, clearing snapshot and watch list");

        } else if (isIntervalTrendingTowardsRapidDrain(lastEvent, event)) {

            Log.d(TAG, "This interval start time is: " + lastEvent.getTimestamp() + " current event time is: " + event.getTimestamp());
            updateSnapShotAndDetectDrain(event);
        } else {

            // reset the snapshot
            BatteryCenterMonitoringService.sSnapshotMap.clear();
            BatteryCenterMonitoringService.sDrainAppWatchMap.clear();
            Log.d(TAG, "Not trending towards rapid drain, clearing snapshot and watch list");
        }
    }

    /**
     * The method takes the actions to determine if the specified package was in the foreground
     * during the last snapshot period.
     *
     * @param currentTimestamp - this is the current snapshot timestamp
     * @param currentForegroundTime - this is the foreground time of the package from UsageStats
     * @param packageName - package to determine if it was the foreground
     * @param userId - the user profile id with the package
     */
    private boolean isAppForeground(long currentTimestamp, long currentForegroundTime, String packageName, int userId) {

        // Looks back 24 hours (86,400,000 ms) from the current snapshot time.
        long previoustimestamp = currentTimestamp - Utils.DEFAULT_STATS_INTERVAL;
        // Only reached through handleDrain, so the package is known to be present in the previous
        // snapshot.
        long snapshotForegroundtime = BatteryCenterMonitoringService.sSnapshotMap.get(getSnapshotKey(packageName, userId)).getTotalForegroundTime();

        // check in usage stats to see if the application was running
        boolean isCurrentForegound = Utils.isForegroundPackage(mContext, currentTimestamp, previoustimestamp, currentTimestamp, packageName);

        long foregroundDelta = currentForegroundTime - snapshotForegroundtime;

        // When foreground time is reported, use its growth since the snapshot instead
        if (currentForegroundTime != 0) {
            // Whenever a foreground time is reported, the usage-stats result above is discarded.
            // The app counts as foreground only if its foreground time grew since the snapshot.
            isCurrentForegound = foregroundDelta > 0;
        }

        return isCurrentForegound;
    }
}
