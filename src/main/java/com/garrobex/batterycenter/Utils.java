package com.garrobex.batterycenter;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.UserHandle;
import android.os.UserManager;
import android.support.v4.content.PermissionChecker;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import bb.android.app.BbActivityManager;

import com.garrobex.batterycenter.service.BatteryCenterMonitoringService;

import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Static helpers for usage stats queries, app icons and labels, game and blacklist checks, battery
 * state, and memory and force-stop decisions.
 */
public class Utils {
    public static final String BATTERY_CENTER_PREFERENCES = "preferences";

    private static final String LOG_TAG = Utils.class.getSimpleName();

    /**
     * Marks an unset timestamp; getForegroundTime returns 0 when either bound has it.
     */
    public static final long INVALID_TIMESTAMP_VALUE = -1;

    /**
     * 1024^3 = 1,073,741,824 bytes, so this converts to GiB rather than decimal GB.
     */
    public static final double BYTES_TO_GB = 1024.0 * 1024.0 * 1024.0;

    public static final int MICROSECONDS_PER_MILLISECOND = 1000;

    private static final String GMS_GAMES_APP_ID_KEY = "com.google.android.gms.games.APP_ID";

    //Threshold for memory size to determine if the device is low performance or not.
    public static final int LOW_MEMORY_DEVICES_THRESHOLD_GB = 4;
    /**
     * A pseudo package name that isAppMemoryAllowedForceStop always allows.
     */
    public static final String DEVICE_MEMORY_NOTIFY_ENTRY_NAME = "deviceMemoryNotifyEntryName";

    public static final long MILLISECONDS_PER_HOUR = 60 * 60 * 1000;

    /**
     * Also the "not yet read" value checked by getBatteryCapacity.
     */
    public static final double DEFAULT_BATTERY_CAPACITY = 3000;

    public static final String REAL_GET_TASKS_PERMISSION = "android.permission.REAL_GET_TASKS";

    // The amount of free memory a device must have for the memory to be designated moderate.
    // Anything below this is critical. Percentage of free memory.
    public static final int MEMORY_MODERATE_PERCENT = 5;

    public static final int  MEMORY_NORMAL_PERCENT = 30;

    // The interval in milliseconds of the recurring battery usage stats collection.
    public static final long DEFAULT_STATS_INTERVAL = 60 * 60 * 1000 * 24;

    public final static long REFRESH_BUTTON_DELAY = 3000;

    // Sixty seconds per minute.
    public static final int MILLISECONDS_PER_MINUTE = 60000;

    /**
     * Setup notification ids values,
     * Intro screen always using '0' and Contextual using '2';
     * starting from 100 for application specific notifications.
     */
    public static final int INTRO_NOTIFY_ID = 0;

    public static final int APP_RECOMMEND_NOTIFY_ID = 1;

    public static final int CONTEXTUAL_NOTIFY_ID = 2;

    /**
     * App-specific ids start here, clear of the fixed ids 0 to 2.
     */
    public static final int APP_NOTIFY_ID_START = 100;

    /**
     * Context relevant time block period, used for compare last and next drain.
     */
    public static final long DRAIN_TIME_WATERMARK = 5 * 60 * 1000;

    /**
     * Formats a percentage to a presentable form. Both 40 and 0.40 will be formatted as 40%.
     * @param percentageAsInt The percentage to format as an int
     * @return String formatted as a percent.
     */
    public static String formatPercentage(int percentageAsInt) {
        // An int of 40 becomes 0.40 and prints as "40%" in the default locale's percent style.
        return formatPercentage((double) percentageAsInt / 100);
    }

    private static String formatPercentage(double percentage) {
        return NumberFormat.getPercentInstance().format(percentage);
    }

    public static Bitmap getApplicationIconBitmap(Context context, LauncherActivityInfo info) {
        // With no context there are no resources for even the default icon, so null is returned.
        if (context == null) {
            return null;
        }

        Bitmap bitmap = null;
        if (info != null) {
            Drawable drawable = info.getBadgedIcon(context.getResources().getDisplayMetrics().densityDpi);
            // Only a BitmapDrawable is used; any other drawable, or a null info, falls back to the
            // system default app icon.
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                bitmap = Utils.createScaledBitmapIcon(context, bitmapDrawable.getBitmap());
            }
        }

        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(
                    context.getResources(), android.R.drawable.sym_def_app_icon);
        }

        return bitmap;
    }

    public static boolean isGoogleServicesDisabled() {
        boolean returnValue = false;
        try {
            Class<?> sysProp = Class.forName( "android.os.SystemProperties" );
            Method getPropMethod = sysProp.getMethod( "get", String.class );
            String googleServices = (String) getPropMethod.invoke( null , "ro.product.google.services");
            // Any reflection failure leaves the result false, so Google services are treated as
            // available.
            returnValue = "disabled".equals(googleServices);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception caught in isGoogleServicesDisabled() " +
                    "assuming is not Chinese Device", e);
        }
        if (returnValue) {
            Log.d(LOG_TAG, "Google Services disabled");
        } else {
            Log.d(LOG_TAG, "Google Services not disabled");
        }
        return returnValue;
    }

    public static boolean safeStartActivityForResult(Activity activity, Intent intent,
                                                     int requestCode) {
        // Resolving first avoids ActivityNotFoundException. A null activity or intent resolves to
        // false and nothing is started.
        boolean returnValue = resolveActivityForStart(activity, intent);
        if (returnValue) {
            try {
                activity.startActivityForResult(intent, requestCode);
            } catch (SecurityException se) {
                returnValue = false;
                Log.w(LOG_TAG, String.format("Could not start %s\n%s",
                        intent == null ? "none" : intent.toUri(0), se.getMessage()));
            }
        } else {
            Log.w(LOG_TAG,
                    String.format("Could not start %s", intent == null ? "none" : intent.toUri(0)));
        }
        return returnValue;
    }

    public static boolean resolveActivityForStart(Context context, Intent intent) {
        boolean returnValue = false;
        if (context != null && intent != null) {
            // An explicit component may not declare CATEGORY_DEFAULT, so it is resolved without
            // MATCH_DEFAULT_ONLY. Implicit intents use that flag to match what startActivity would
            // pick.
            if (intent.getComponent() == null) {
                returnValue =  context.getPackageManager()
                        .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
            } else {
                returnValue = context.getPackageManager()
                        .resolveActivity(intent, 0) != null;
            }
        }
        return returnValue;
    }

    public static long getForegroundTime(Context context, long startTimeStamp, long endTimeStamp,
            String packageName) {
        // Either timestamp being the invalid marker gives 0 without querying usage stats.
        if (startTimeStamp == INVALID_TIMESTAMP_VALUE
                || endTimeStamp == INVALID_TIMESTAMP_VALUE) {
            return 0;
        }
        final UsageStatsManager usageStatsManager =
                (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        final List<UsageStats> stats = usageStatsManager.queryUsageStats(
                UsageStatsManager.INTERVAL_BEST, startTimeStamp, endTimeStamp);
        // The first stats entry for the package is returned even if the range spans several
        // buckets. Names match case-insensitively and negative totals are skipped.
        for (final UsageStats stat : stats) {
            if (stat.getPackageName().equalsIgnoreCase(packageName)
                && stat.getTotalTimeInForeground() >= 0) {
                Log.d(LOG_TAG, "Total time in foreground of " + packageName + " is: " +
                   stat.getTotalTimeInForeground());
                return stat.getTotalTimeInForeground();
            }
        }
        return 0;
    }

    /**
     * Check if the given package name was in the foreground within
     * the specific time.
     * @param context Context from activity
     * @param minBegin Specific time to query
     * @param begin Time interval start
     * @param end Time interval end
     * @param packageName Package name of the target application
     * @return If the package name was in the foreground within the specific time.
     */
    public static boolean isForegroundPackage(Context context, long minBegin,
            long begin, long end, String packageName) {
        final UsageStatsManager usageStatsManager =
                (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        final UsageEvents usageEvents = usageStatsManager.queryEvents(begin, end);
        if (usageEvents != null) {
            final UsageEvents.Event event = new UsageEvents.Event();
            String lastForegroundPackage = null;
            while (usageEvents.hasNextEvent()) {
                usageEvents.getNextEvent(event);
                if (event.getEventType() != UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    continue;
                }

                // Only foreground moves strictly before minBegin count, and the scan stops at the
                // first one at or after minBegin. The result therefore reflects which package was
                // on top just before minBegin.
                if (event.getTimeStamp() < minBegin) {
                    lastForegroundPackage = event.getPackageName();
                } else {
                    break;
                }
            }
            // No foreground move before minBegin, or no events at all, yields false.
            if (lastForegroundPackage != null) {
                return packageName.equalsIgnoreCase(lastForegroundPackage);
            }
        }
        return false;
    }

    /**
     * Find the last foreground interval of the target application.
     * For example if the target application have two running interval data in the event:
     * (begin: 10:01 end: 10: 02) and (begin: 10:17 end: 10:18). This API will return the
     * interval (begin: 10:01 end: 10: 02) if start is 10:00 and end is 10:10, If start is
     * 10:00 and end is 10:20, this API will return the interval (begin: 10:17 end: 10:18).
     * @param context The context
     * @param targetPackage The target application package name
     * @param start Specific start time to query
     * @param end Specific end time to query
     * @return The last interval for which the application was in the foreground
     */
    public static Interval getForegroundInterval(Context context, String targetPackage,
                                                  long start, long end) {
        final UsageStatsManager usageStatsManager =
                (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        final UsageEvents usageEvents = usageStatsManager.queryEvents(start, end);
        final UsageEvents.Event event = new UsageEvents.Event();
        Interval foregroundInterval = null;
        long intervalStart = 0;
        while (usageEvents.hasNextEvent()) {
        usageEvents.getNextEvent(event);
            if (targetPackage == null || !targetPackage.equals(event.getPackageName())) {
                continue;
            }

            int eventType = event.getEventType();
            if (eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                intervalStart = event.getTimeStamp();
            } else if (eventType == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                // A background event counts only after a foreground event for the same package has
                // been seen. A background event with no earlier foreground in the range is
                // ignored, and a foreground with no later background leaves no interval.
                if (intervalStart > 0) {
                    // One Interval object is reused and overwritten, so the result is the last
                    // complete interval in the range. It is null when there is none, or when
                    // targetPackage is null.
                    if (foregroundInterval == null) {
                        foregroundInterval = new Interval(intervalStart, event.getTimeStamp());
                    } else {
                        foregroundInterval.begin = intervalStart;
                        foregroundInterval.end = event.getTimeStamp();
                    }
                    intervalStart = 0;
                }
            }
        }
        return foregroundInterval;
    }

    public static double getBatteryCapacity(Context context) {
        // The default capacity doubles as a "not yet read" marker. PowerProfile is queried only
        // while the shared value still equals DEFAULT_BATTERY_CAPACITY, and a failed read leaves
        // it there so the next call tries again.
        if (BatteryCenterMonitoringService.sBatteryCapacity == Utils.DEFAULT_BATTERY_CAPACITY) {
            try {
                final Object powerProfile = Class.forName(
                        "com.android.internal.os.PowerProfile").getConstructor(Context.class)
                        .newInstance(context);
                BatteryCenterMonitoringService.sBatteryCapacity = (double) Class.forName(
                        "com.android.internal.os.PowerProfile").getMethod("getBatteryCapacity")
                        .invoke(powerProfile);
            } catch (Exception e) {
                Log.d(LOG_TAG, "failed to get battery capacity, using default");
            }
        }
        return BatteryCenterMonitoringService.sBatteryCapacity;
    }

    /**
     * Return the index of the int value in the array.
     * @param array Int index
     * @param value Value to be compared
     * @return The index of the value in the array, return -1 if not found
     */
    public static int indexOfInt(int[] array, int value) {
        int returnValue = -1;
        if (array != null) {
            final int N = array.length;
            for (int i = 0; i < N; i++) {
                if (value == array[i]) {
                    returnValue = i;
                    break;
                }
            }
        }
        return returnValue;
    }

    /**
     * Return the index of the float value in the array.
     * @param array Float array
     * @param value Value to be compared
     * @return The index of the value in the array, return -1 if not found
     */
    public static int indexOfFloat(float[] array, float value) {
        int returnValue = -1;
        if (array != null) {
            final int N = array.length;
            for (int i = 0; i < N; i++) {
                if (value == array[i]) {
                    returnValue = i;
                    break;
                }
            }
        }
        return returnValue;
    }

    /**
     * Return if the local is right to left.
     * @return Return true if the local is right to left, return false if the local is left to right
     */
    public static boolean isRtl() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) ==
                View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Checking if the app is a Games app.
     * @return Return true if the app is a Games app, return false if it's not.
     */

    public static boolean isGame(Context context, String appPackage) {
        boolean returnValue = false;
        boolean isApplicationGame = false;
        if (context == null || appPackage == null) {
            return  returnValue;
        }

        final Resources resources = context.getResources();
        final String[] gameWhitelist = resources.getStringArray(R.array.games_whitelist);
        final String[] gameBlacklist = resources.getStringArray(R.array.games_blacklist);

        // First check if the package isn't in the blacklist.
        for (final String item : gameBlacklist) {
            if (appPackage.startsWith(item)) {
                return false;
            }
        }

        // Second check if the package is in the whitelist
        for (final String item : gameWhitelist) {
            if (appPackage.startsWith(item)) {
                return true;
            }
        }

        final PackageManager pm = context.getPackageManager();
        final ApplicationInfo ainfo;
        try {
            ainfo = pm.getApplicationInfo(appPackage, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return returnValue;
        }

        // After the lists, the manifest game flag is checked, then the Play Games app id
        // meta-data. An unknown package is not a game.
        isApplicationGame = ((ainfo.flags & ApplicationInfo.FLAG_IS_GAME)
                == ApplicationInfo.FLAG_IS_GAME);
        if (isApplicationGame) {
            return true;
        }
        // Checking the Play Games app id meta-data key
        if (ainfo.metaData != null && ainfo.metaData.get(GMS_GAMES_APP_ID_KEY) != null) {
            return true;
        }
        return returnValue;
    }

    /**
     * Scale an icon if it's dimensions are larger than a defined size.
     * @param context       The context.
     * @param icon          The icon to be scaled.
     */
    public static Bitmap createScaledBitmapIcon(Context context, Bitmap icon) {
        final int size = context.getResources().getDimensionPixelSize(R.dimen.app_icon_size);
        // Only icons at least size in both dimensions are scaled, and each axis is scaled
        // separately to exactly size. For example, 192x144 with size 96 becomes 96x96 with factors
        // 0.5 and 0.667. Smaller icons are returned unchanged.
        if (icon.getWidth() >= size && icon.getHeight() >= size) {
            float scaleWidth = ((float) size) / icon.getWidth();
            float scaleHeight = ((float) size) / icon.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            icon = Bitmap.createBitmap(icon, 0, 0, icon.getWidth(), icon.getHeight(), matrix, true);
        }

        return icon;
    }

    /**
     * Get the application icon and label from
     * LauncherActivityInfo which is obtained from LauncherApp.
     */
    public static Pair<Drawable, String> getAppInfo(Context context,
            String packageName, long userSerialNo) {
        Pair<Drawable, String> appInfoPair = null;
        LauncherApps launcherApps =
                (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        UserHandle user = userManager.getUserForSerialNumber(userSerialNo);
        try {
            List<LauncherActivityInfo> infoList =
                    launcherApps.getActivityList(packageName, user);
            int density =
                    context.getResources().getDisplayMetrics().densityDpi;
            if (infoList != null && infoList.size() >= 1) {
                // Icon and label come from the first launcher activity of the package.
                LauncherActivityInfo info = infoList.get(0);
                final Drawable badgedIcon =
                        info.getBadgedIcon(density);
                final String appLabel =
                        info.getLabel().toString();
                appInfoPair = new Pair<>(badgedIcon, appLabel);
            } else {
                Log.w(LOG_TAG, "Failed to get app info for package " +
                        packageName + " and user " + userSerialNo);
            }
        } catch (SecurityException e) {
            Log.w(LOG_TAG, "SecurityException preventing retrieval of app info for package " +
                    packageName + " and user " + userSerialNo);
        }

        return appInfoPair;
    }

    /**
     * A method for getting the label of the package
     * @param context           Context.
     * @param packageName       The package name.
     */
    public static String getAppLabel(Context context, String packageName) {
        String label = null;
        final PackageManager pm = context.getPackageManager();
        try {
            final ApplicationInfo info =
                    pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            label = pm.getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // Do nothing
        }
        return label;
    }

    public static boolean isCharging(Intent intent) {
        final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A missing status extra reads as -1 and counts as not charging, while a full battery
        // counts as charging.
        return status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;
    }

    public static void startBatteryCenterMonitoringService(Context context) {
        final Intent startIntent = new Intent(context.getApplicationContext(), BatteryCenterMonitoringService.class);
        try {
            final ComponentName component = context.startService(startIntent);
            if (component == null) {
                Log.e(LOG_TAG, "Unable to start battery center monitoring service.");
            }
        } catch (SecurityException ex) {
            Log.e(LOG_TAG, "Unable to start battery center monitoring service.", ex);
        }
    }

    public static boolean isAppResolutionBlacklisted(Context context, String packageName) {
        boolean returnValue = false;
        if (context == null || packageName == null) {
            return returnValue;
        }

        final Resources resources = context.getResources();
        final String[] appsResolutionBlacklist =
                resources.getStringArray(R.array.apps_resolution_blacklist);

        // Check if the package is in the blacklist.
        for (final String blacklistEntry : appsResolutionBlacklist) {
            // Prefix match, as in isGame.
            if (packageName.startsWith(blacklistEntry)) {
                return true;
            }
        }
        return returnValue;
    }

    /**
     * Check if the device is thought to have lower performance.
     * @param context Android service context.
     * @return True if the device has at most LOW_MEMORY_DEVICES_THRESHOLD_GB of memory and runs
     *         an Android version newer than N_MR1, otherwise false.
     */
    public static boolean isDeviceLowPerformance(Context context){
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // Total memory is rounded up to whole GiB, so 3.7 GiB counts as 4 and is low, while 4.2
        // GiB counts as 5 and is not. Only releases after N_MR1 qualify.
        double availableMem = Math.ceil(memoryInfo.totalMem / BYTES_TO_GB);
        return availableMem <= LOW_MEMORY_DEVICES_THRESHOLD_GB && Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1;
    }

    private static Map<String, AppRestrictionEntry> sCachedAppAllowedForceStopMap = null;
    /**
     * Check if the specific package is allowed to be stopped.
     * @param context        The context
     * @param packageName    Specified packages' name
     * @return               Return true if the app isn't blacklisted, otherwise, false.
     */
    public static boolean isAppMemoryAllowedForceStop(Context context, String packageName) {
        boolean appAllowedForceStop = true;
        if (context == null || packageName == null) {
            appAllowedForceStop = false;
        } else if (!packageName.equals(DEVICE_MEMORY_NOTIFY_ENTRY_NAME)) {
            ApplicationInfo appInfo = null;
            final PackageManager pm = context.getPackageManager();
            try {
                appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                Log.d(LOG_TAG, "failed to get application info, PackageManager.NameNotFoundException");
                return false;
            }

            // The allowed list is read once and kept for the life of the process. On
            // low-performance devices it also takes in the restricted white list.
            if (sCachedAppAllowedForceStopMap == null) {
                sCachedAppAllowedForceStopMap = getAppListMap(context,  R.array.allowed_force_stop_app_list, true, true);
                if (Utils.isDeviceLowPerformance(context)) {
                    Map<String, AppRestrictionEntry> bbAppsWhiteList = getAppListMap(context,  R.array.bb_apps_restrict_white_list, true, true);
                    sCachedAppAllowedForceStopMap.putAll(bbAppsWhiteList);
                }
            }
            // System apps may be force-stopped only if listed, while any non-system app always
            // may. Keys are lowercased when the map is built, so the lookup lowercases too.
            appAllowedForceStop = ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) ?
                    sCachedAppAllowedForceStopMap.containsKey(packageName.toLowerCase()) : true ;
        }
        return appAllowedForceStop;
    }

    public static Map<String, AppRestrictionEntry> getAppListMap(Context context, int id, boolean restricted, boolean locked) {
        final Map<String, AppRestrictionEntry> resultMap = new TreeMap<>();
        final List<String> list = Arrays.asList(context.getResources().getStringArray(id));
        for (String item : list) {
            // Keys and entry names are lowercased, so lookups must lowercase too. Items differing
            // only by case collapse into one entry, the last one read.
            resultMap.put(item.toLowerCase(), new AppRestrictionEntry(item.toLowerCase(), restricted, locked));
        }
        return resultMap;
    }

    public static Map<String, AppRestrictionEntry> replaceFromMap(Map<String, AppRestrictionEntry> map1, Map<String, AppRestrictionEntry>map2) {
        if (map2 != null) {
            if (map1 != null) {
                final Iterator<Map.Entry<String, AppRestrictionEntry>> iterator = map2.entrySet().iterator();
                while (iterator.hasNext()) {
                    final Map.Entry<String, AppRestrictionEntry> entry = iterator.next();
                    // Only keys already in map1 are replaced, and entries of map2 that map1 lacks
                    // are not added. map1 is changed in place and returned; a null map2 leaves it
                    // as is, and a null map1 yields null.
                    map1.replace(entry.getKey(), entry.getValue());
                }
            }
        }
        return map1;
    }

    public static List<ApplicationInfoEntry> getRunningAppInfoList(Context context) {
        List<ApplicationInfoEntry> finalResult = null;
        final ActivityManager amanager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> processInfoList = amanager.getRunningAppProcesses();

        if (processInfoList != null) {
            final PackageManager pm = context.getPackageManager();

            final ActivityManager.MemoryInfo totalMemoryInfo = new ActivityManager.MemoryInfo();
            amanager.getMemoryInfo(totalMemoryInfo);

            List<ActivityManager.RunningAppProcessInfo> runningAppInfos = new ArrayList<ActivityManager.RunningAppProcessInfo> ();
            // Only processes whose name is an installed package name are kept. A process named
            // with a suffix, such as "pkg:remote", fails the lookup and is dropped.
            for (ActivityManager.RunningAppProcessInfo rap : processInfoList) {
                try {
                    pm.getApplicationInfo(rap.processName, PackageManager.GET_META_DATA);
                    runningAppInfos.add(rap);
                } catch    (PackageManager.NameNotFoundException e) {
                }
            }
            if (!runningAppInfos.isEmpty()) {
                int [] pid = new int[runningAppInfos.size()];
                for (int i = 0; i < runningAppInfos.size(); i++) {
                    pid[i] = runningAppInfos.get(i).pid;
                }
                // The returned array follows the order of pid, so index i matches
                // runningAppInfos.get(i).
                Debug.MemoryInfo[] memoryInfo = amanager.getProcessMemoryInfo(pid);
                finalResult = new ArrayList<>();
                for (int i = 0; i < pid.length; i++) {
                    final ApplicationInfoEntry appInfoEntry = new ApplicationInfoEntry(runningAppInfos.get(i), memoryInfo[i].getTotalPss());
                    finalResult.add(appInfoEntry);
                }
                // Largest memory user first.
                Collections.sort(finalResult, new Comparator<ApplicationInfoEntry>() {
                    @Override
                    public int compare(ApplicationInfoEntry o1, ApplicationInfoEntry o2) {
                        return o2.processMemoryUsageKB - o1.processMemoryUsageKB;
                    }
                } );
            } else {
                Log.d(LOG_TAG, "empty runningAppInfos list, no need to continue");
            }
        }
        // This is null, not an empty list, when the process list is null or no process matched a
        // package.
        return finalResult;
    }

    /**
     * Check if specific permission is granted
     * @param context Android service context
     * @param permission Check if specific permission is granted
     * @return If the permission is granted, it will be true, otherwise, false
     */
    private static boolean isPermissionGranted(Context context, String permission) {
        return PermissionChecker.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void stopApp(Context context, String app) {
        // A null package name is ignored.
        if (app != null) {
            final ActivityManager amanager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            BbActivityManager.forceStopPackage(amanager, app);
        }
    }

    /**
     * Check if REAL_GET_TASKS permission is granted
     * @param context Android service context
     * @return If REAL_GET_TASKS is granted, it will be true, otherwise, false
     */
    public static boolean isMemoryActivityAllowed(Context context) {
        return isPermissionGranted(context, REAL_GET_TASKS_PERMISSION);
    }
}
