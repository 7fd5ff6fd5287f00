package com.garrobex.batterycenter;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.garrobex.batterycenter.listener.BatteryLevelChangedEventListener;
import com.garrobex.batterycenter.model.BatteryLevelEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * check memory usage in background, if needed, fire Notification to user
 * <p>
 * This class is singleton
 * </p>
 */
public class MemoryAnalyzer implements BatteryLevelChangedEventListener {


    /**
     * Foreground memory limit threshold in KB.
     */
    private final static int FOREGROUND_MEMORY_LIMIT_KB = 400 * 1024;

    /**
     * Integer division in the MB label truncates, so 409,700 KB / 1024 gives "400MB".
     */
    private final static int KB_PER_MB = 1024;

    private static final String TAG = "MemoryAnalyzer";
    /**
     * Fraction of total memory that is added to the system low-memory threshold. Example: with
     * 4,000 MB total and a 200 MB threshold, memory counts as low at or below 800 MB available.
     */
    private static final double LOW_LEVEL_PERCENT = 0.15;
    /**
     * 400 * 1024 KB = 409,600 KB, the same 400 MB as the foreground and undetermined limits.
     */
    private static final int BACKGROUND_MEMORY_LIMIT_KB = 400 * 1024;
    private static final int UNDETERMINED_MEMORY_LIMIT_KB = 400 * 1024;

    // member variables
    private final Context mContext;
    private handleMemoryTask mTask;

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static MemoryAnalyzer sInstance = null;

    /**
     * We make MemoryAnalyzer as singleton, so make its constructor private
     */
    private MemoryAnalyzer(final Context context) {
        mContext = context;
    }


    /**
     * Get the single instance of this class
     */
    public static MemoryAnalyzer getInstance(final Context context) {
        // The context from the first call is kept, and contexts passed later are ignored.
        if (sInstance == null) {
            sInstance = new MemoryAnalyzer(context);
        }
        return sInstance;
    }


    /**
     * Check whether the available memory is within the low memory threshold plus
     * LOW_LEVEL_PERCENT of the total memory.
     */
    private boolean isTotalMemoryLow() {
        final ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // totalMem * LOW_LEVEL_PERCENT is a double, so the sum and the comparison are done in
        // floating point.
        return memoryInfo.availMem <= memoryInfo.threshold + memoryInfo.totalMem * LOW_LEVEL_PERCENT;
    }


    /**
     * handle memory usage when device memory is low
     * here is the logic:
     *
     * 1. get all running apps
     * 2. keep apps that are allowed to be force stopped
     * 3. get app with most memory usage
     * 4. if app's consumption exceeds threshold, notify user
     */
    private void handleAppMemoryUsage() {
        // get all running apps, with memory usage reported
        final List<ApplicationInfoEntry> all = Utils.getRunningAppInfoList(mContext);
        if (all == null || all.isEmpty()) {
            // we got nothing, no need to continue
            Log.d(TAG, "got null or empty running app list, no need to continue");
            return;
        }

        // find system process
        final List<ApplicationInfoEntry> list = new ArrayList<ApplicationInfoEntry>();
        final PackageManager pm = mContext.getPackageManager();
        for (int i = 0; i < all.size(); i++) {
            try {
                // Each process name is looked up as a package name. Processes with no matching
                // package are logged and dropped.
                final ApplicationInfo ai = pm.getApplicationInfo(all.get(i).appProcessInfo.processName,
                        PackageManager.GET_META_DATA);

                // add app if it is allowed to be killed when out of memory
                if (Utils.isAppMemoryAllowedForceStop(mContext, ai.packageName)) {
                    list.add(all.get(i));
                }
            } catch (final PackageManager.NameNotFoundException e) {
                Log.d(TAG, "fail to get app info from: " + all.get(i).appProcessInfo.processName);
            }
        }
        if (list.isEmpty()) {
            // list don't have any non-system process, no need to continue
            Log.d(TAG, "No app is non-system, no need to continue");
            return;
        }

        // if app with biggest memory usage doesn't exceed threshold,
        // it outs of interest
        if (list.get(0).processMemoryUsageKB <= FOREGROUND_MEMORY_LIMIT_KB) {
            // Only the first filtered entry is tested here. When it is at or below 409,600 KB, no
            // other entry is examined.
            Log.d(TAG, "No over memory usage app");
            return;
        }

        // check each app's memory consumption against the limit for its importance
        final NotificationsDirector director = NotificationsDirector.getInstance(mContext);
        // Each entry is compared against the limit for its importance. Every entry at or above
        // that limit gets a telemetry event and its own notification.
        for (int i = 0; i < list.size(); i++) {
            final ApplicationInfoEntry entry = list.get(i);
            final String memoryUsageValueString = String.valueOf(entry.processMemoryUsageKB / KB_PER_MB) + "MB";

            // Importance values not listed here fall through to the default case, which uses the
            // same 400 MB limit.
            switch (entry.appProcessInfo.importance) {
                case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
                case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE:
                    // if it is in foreground, fire notification
                    if (entry.processMemoryUsageKB >= FOREGROUND_MEMORY_LIMIT_KB) {
                        Log.d(TAG, entry.appProcessInfo.processName + " is foreground. " +
                                "Memory usage is: " + memoryUsageValueString + ", over 400MB");
                        TelemetryManager.sendAppEvent(TelemetryManager.TelemetryAppEvent.APP_FOREGROUND_MEMORY_DETECTED,
                                entry.appProcessInfo.processName, "app_memory_detected_title", memoryUsageValueString);
                        director.postAppMemoryUsageNotification(entry.appProcessInfo.processName);
                    }
                    break;

                case ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND:
                case ActivityManager.RunningAppProcessInfo.IMPORTANCE_EMPTY:
                case ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE:
                    // background, empty or gone process
                    if (entry.processMemoryUsageKB >= BACKGROUND_MEMORY_LIMIT_KB) {
                        Log.d(TAG, entry.appProcessInfo.processName + " is background. " +
                                "Memory usage is: " + memoryUsageValueString + ", over 400 MB");
                        TelemetryManager.sendAppEvent(TelemetryManager.TelemetryAppEvent.APP_BACKGROUND_MEMORY_DETECTED,
                                entry.appProcessInfo.processName, "app_memory_detected_title", memoryUsageValueString);
                        director.postAppMemoryUsageNotification(entry.appProcessInfo.processName);
                    }
                    break;

                default:
                    // other app status, we will just alert user if mem exceeds 400MB
                    if (entry.processMemoryUsageKB >= UNDETERMINED_MEMORY_LIMIT_KB) {
                        Log.d(TAG, entry.appProcessInfo.processName + " is undetermined. " +
                                "Memory usage is: " + memoryUsageValueString + ", over 400 MB");
                        TelemetryManager.sendAppEvent(TelemetryManager.TelemetryAppEvent.APP_UNDETERMINED_MEMORY_DETECTED,
                                entry.appProcessInfo.processName, "app_memory_detected_title", memoryUsageValueString);
                        director.postAppMemoryUsageNotification(entry.appProcessInfo.processName);
                    }
                    break;
            }
        }
    }


    /**
     * handle app memory usage task
     */
    private void handleAppMemoryUsageTask() {
        mTask = new handleMemoryTask();
        // execute() runs doInBackground off the UI thread, so the package lookups do not block it.
        mTask.execute();
    }


    /**
     * When the device memory is low, posts the whole-device memory notification and scans the
     * running apps.
     */
    private void handleEvent() {
        if (isTotalMemoryLow()) {
            NotificationsDirector.getInstance(mContext).postTotalMemoryLowNotification();
            handleAppMemoryUsageTask();
        }
    }


    @Override
    public void onBatteryLevelChangedEvent(final BatteryLevelEvent last, final BatteryLevelEvent current) {
        handleEvent();
    }


    /**
     * task wrapper, to execute handleAppMemoryUsage() in background
     */
    private class handleMemoryTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(final Void... params) {
            // Runs on a background thread.
            handleAppMemoryUsage();
            return null;
        }

    }
}
