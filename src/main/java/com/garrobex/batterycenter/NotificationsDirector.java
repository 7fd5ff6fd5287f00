/*
 * Posts and cancels this app's status-bar notifications from one shared instance. These are a
 * one-time intro prompt, per-app battery warnings for background and foreground use, device and
 * per-app memory warnings, and a charge reminder. Battery level events arrive through
 * onBatteryLevelEvent, which checks stored timestamps and flags to decide whether the intro prompt
 * is due; callers invoke the other post methods directly with the app or level to report. Each
 * per-app and memory post first asks BatteryCenterMonitoringService for a notification id and
 * stops when it gets the invalid id. Action buttons are PendingIntents back to that service, and
 * each takes a fresh request code from the service's shared counter.
 */
package com.garrobex.batterycenter;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.service.notification.StatusBarNotification;
import android.support.v4.util.Pair;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import bb.android.text.format.BbFormatter;

import com.garrobex.batterycenter.listener.BatteryLevelEventListener;
import com.garrobex.batterycenter.model.BatteryLevelEvent;
import com.garrobex.batterycenter.service.BatteryCenterMonitoringService;

/**
 * Used as a process-wide singleton, so the preference listener is registered and the first-start
 * timestamp is loaded only once. Every method reaches the system NotificationManager through the
 * stored context.
 */
public class NotificationsDirector implements BatteryLevelEventListener {
    private static final String TAG = "NotificationsDirector";

    /**
     * Created by the first getInstance call and never reset, so every later caller shares the same
     * context and listener registration.
     */
    private static NotificationsDirector sInstance = null;

    /**
     * Context from the first getInstance caller. It supplies resources, preferences and system
     * services, and it is the package for every intent built here.
     */
    private final Context mContext;

    /**
     * Name of the private preferences file that holds the three keys below.
     */
    private static final String NOTIFICATION_PREFERENCES = "notification_preferences";
    /**
     * Epoch milliseconds from the first construction that found no stored value. It is written
     * once and after that only read.
     */
    private static final String INITIAL_STARTUP_TIMESTAMP = "initial_startup_timestamp";
    /**
     * Written by the preference listener each time the intro-finished key changes. Nothing in this
     * class reads it back.
     */
    private static final String INITIAL_APP_INTERACTION_TIMESTAMP = "initial_interaction_timestamp";
    /**
     * Set to true right after the intro notification is posted, which stops onBatteryLevelEvent
     * from posting it again.
     */
    private static final String INTRO_NOTIFICATION_SHOWN = "intro_notification_shown";

    /**
     * Backs the keys above. The listener is registered on this file as well as on the launch
     * preferences file, so a change to either file reaches the same switch.
     */
    private SharedPreferences mNotificationPreferences;
    /**
     * Default for the startup timestamp read. Only a missing stored value produces -1 here, so it
     * means that nothing was recorded yet.
     */
    public static final long UNINITIALIZED = -1;
    /**
     * Start time from which the intro delay is measured. The constructor either loads it or
     * creates it.
     */
    private long mInitialTimestamp;

    /**
     * Kept in a field because SharedPreferences holds its change listeners only weakly. A listener
     * created inline at registration could be garbage-collected and stop receiving changes.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mPreferenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {

                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                        String key) {
                        // Any key other than the intro-finished one matches no case and is
                        // ignored.
                        switch (key) {
                            case "intro_activity_finished":

                                // Once the intro is finished, any intro notification still showing
                                // is cancelled. The interaction timestamp below is rewritten each
                                // time this key changes, not only the first time.
                                removeIntroNotification();

                                // Record when the user first interacted with the app.
                                mNotificationPreferences.edit().putLong(
                                        INITIAL_APP_INTERACTION_TIMESTAMP,
                                        System.currentTimeMillis()).apply();
                                break;
                        }
                }
            };

    /**
     * Extra key for the package name on the content intent that
     * postSingleAppForegroundNotification builds for AppConfigListActivity.
     */
    public static final String NOTIFICATION_CONFIGURE_PACKAGE_NAME = "notification_configure_package_name";

    /**
     * Creates the instance lazily on the first call. Later calls ignore their context argument and
     * return the existing instance.
     */
    public static NotificationsDirector getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NotificationsDirector(context);
        }
        return sInstance;
    }

    /**
     * Private, so getInstance is the only way in. Registers the listener on both preference files,
     * then loads the start timestamp and stores the current time on the very first run.
     */
    private NotificationsDirector(Context context) {
        mContext = context;

        // Make sure to listen to launch preferences state
        SharedPreferences prefs = mContext.getSharedPreferences("launch_preferences", Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(mPreferenceListener);

        // Load the initial timestamp
        mNotificationPreferences = context.getSharedPreferences(NOTIFICATION_PREFERENCES,
                Context.MODE_PRIVATE);

        mNotificationPreferences.registerOnSharedPreferenceChangeListener(mPreferenceListener);

        // A missing key yields UNINITIALIZED, which the check below replaces with the current
        // time.
        mInitialTimestamp = mNotificationPreferences.getLong(
                INITIAL_STARTUP_TIMESTAMP, UNINITIALIZED);

        // Is this the very first time the service started? Record the current timestamp.
        if (mInitialTimestamp == UNINITIALIZED) {
            mInitialTimestamp = System.currentTimeMillis();
            // apply writes asynchronously, but the in-memory field already holds the value, so
            // later checks in this process do not wait for the disk write.
            mNotificationPreferences.edit().putLong(
                    INITIAL_STARTUP_TIMESTAMP, mInitialTimestamp).apply();
        }
    }

    /**
     * Treats each battery event only as a trigger and never reads the event's fields. Nothing
     * happens while battery drain notifications are turned off in the application settings.
     */
    @Override
    public void onBatteryLevelEvent(BatteryLevelEvent event) {
        // Check if battery drain notifications are enabled
        if (BatteryCenterApplication.getNotifyBatteryDrainEnabled()) {
            final Resources resources = mContext.getResources();
            // The elapsed time below is a difference of epoch milliseconds and is compared
            // directly with the integer resource, so that resource acts as a millisecond count.
            // For example, with a start at 1,000,000 and now at 1,500,000, the elapsed 500,000
            // must be strictly greater than the resource value.
            long currentTime = System.currentTimeMillis();

            // Have we not shown notification before?
            if (!mNotificationPreferences.getBoolean(INTRO_NOTIFICATION_SHOWN, false)
                    // Has the user not finished the intro yet?
                    && !LaunchActivity.isIntroActivityFinished(mContext)
                    // Have we waited for some time before showing a notification?
                    && ((currentTime - mInitialTimestamp) > resources.getInteger(R.integer
                            .initial_notification_interval))) {
                // Posting comes before the flag write. The condition also checks the intro state,
                // so this branch is skipped once the user has finished the intro, even if the flag
                // was never set.
                postIntroductionNotification();
                mNotificationPreferences.edit().putBoolean(
                        INTRO_NOTIFICATION_SHOWN, true).apply();
            }
        }
    }

    /**
     * Builds the intro prompt, which opens IntroActivity on tap and is removed by auto-cancel when
     * tapped. DEFAULT_ALL turns on the default sound, vibration and lights.
     */
    private void postIntroductionNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        builder.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL);
        final Resources resources = mContext.getResources();

        // Creates an explicit intent for an IntroActivity.
        Intent resultIntent = new Intent(mContext, IntroActivity.class);

        // Request code 0 with FLAG_UPDATE_CURRENT makes a repeat posting reuse and refresh the
        // same PendingIntent rather than create another. No back stack is built here, unlike the
        // other content intents.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        mContext,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        builder.setContentTitle(resources.getString(R.string.app_name))
                .setContentText(resources.getString(R.string.notifications_intro_text))
                .setSmallIcon(android.R.drawable.ic_lock_idle_low_battery)
                .setLargeIcon(
                        BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setContentIntent(resultPendingIntent);

        NotificationManager nm = (NotificationManager) mContext.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // removeIntroNotification cancels the same id.
        nm.notify(Utils.INTRO_NOTIFY_ID, builder.build());
    }

    private void postAppRecommendationNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        builder.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL);
        final Resources resources = mContext.getResources();

        /* Creates an explicit intent for an AppConfigListActivity. */
        Intent resultIntent = new Intent(mContext, AppConfigListActivity.class);


        /* The stack builder object will contain an artificial back stack for the
        started Activity. */
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        stackBuilder.addParentStack(AppConfigListActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentTitle(resources.getString(R.string.app_name))
                .setContentText(resources.getString(R.string.notifications_app_recommendations_text))
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setLargeIcon(
                        BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setContentIntent(resultPendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(resources.getString(
                                R.string.notifications_app_recommendations_text)));

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(
                Context.NOTIFICATION_SERVICE);

        // Fixed id. A second posting replaces the first instead of stacking.
        notificationManager.notify(Utils.APP_RECOMMEND_NOTIFY_ID, builder.build());
        TelemetryManager.sendEvent(TelemetryManager.TelemetryEvent.RECOMMENDATION_POSTED, null, null);
    }


    /**
     * Posts a warning that an app is running in the background, with three action buttons that go
     * to the monitoring service. The service decides whether to post, and under which id, from the
     * package, user, battery level and the false foreground flag.
     */
    public void postSingleAppBackgroundNotification(String packageName, long userId, int batteryLevel) {
        int notifyId = BatteryCenterMonitoringService.requestForNotify(
                mContext, packageName, false, userId, batteryLevel);

        // The invalid id means the service declined, so nothing is built or shown.
        if (notifyId == AppNotifyEntry.invalidNotifyId) {
            Log.d(TAG, "Background notification not posted: " + packageName);
            return;
        }
        else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
            builder.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL);
            final Resources resources = mContext.getResources();

        /* Creates an explicit intent for an AutoStartlistActivity. */
            Intent resultIntent = new Intent(mContext, AutoStartlistActivity.class);


        /* The stack builder object will contain an artificial back stack for the
        started Activity. */
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
            // addParentStack adds the declared parent activities of AutoStartlistActivity, so
            // pressing Back on the opened screen goes to its parent rather than straight out of
            // the app.
            stackBuilder.addParentStack(AutoStartlistActivity.class);
            stackBuilder.addNextIntent(resultIntent);

            // Holds the app's icon and label. When it is null, no notification is posted, although
            // the action PendingIntents below are still created.
            Pair<Drawable, String> pair = Utils.getAppInfo(mContext, packageName, userId);

            // Create pending action intent for notification window
            // Auto run settings action
            Intent autoRunSettings = new Intent(mContext, BatteryCenterMonitoringService.class);

            // All three action intents target the same service and differ only in extras. The
            // boolean extra name is what tells the actions apart.
            autoRunSettings.putExtra("packageName", packageName);
            autoRunSettings.putExtra("autoRunSettings", true);

            // Each action takes the next value of the service's shared counter as its request
            // code. PendingIntent matching ignores extras, so with one shared code these intents
            // would collapse into a single PendingIntent, and FLAG_UPDATE_CURRENT would overwrite
            // the extras of the earlier ones. For example, with the counter at 10, the three
            // actions get 10, 11 and 12, and the counter ends at 13.
            PendingIntent autoRunSettingsPendingIntent = PendingIntent.getService(mContext,
                    BatteryCenterMonitoringService.sPendingIntentRequestCode++, autoRunSettings,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Stop app action
            Intent stopApp = new Intent(mContext, BatteryCenterMonitoringService.class);

            stopApp.putExtra("packageName", packageName);
            stopApp.putExtra("stopApp", true);

            PendingIntent stopAppPendingIntent = PendingIntent.getService(mContext,
                    BatteryCenterMonitoringService.sPendingIntentRequestCode++, stopApp,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Do not notify me action
            Intent doNotNotify = new Intent(mContext, BatteryCenterMonitoringService.class);

            doNotNotify.putExtra("packageName", packageName);
            doNotNotify.putExtra("doNotNotifyApp", true);

            PendingIntent doNotNotifyPendingIntent = PendingIntent.getService(mContext,
                    BatteryCenterMonitoringService.sPendingIntentRequestCode++, doNotNotify,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            if (pair != null) {
                // Uses request code 0, unlike the foreground path, so every background
                // notification shares one content PendingIntent, which carries no extras.
                PendingIntent resultPendingIntent =
                        stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                // The app label fills the title's format string. The big text replaces the short
                // body when the notification is expanded.
                builder.setContentTitle(resources.getString(
                                R.string.single_app_notification_title, pair.second))
                        .setContentText(resources.getString(R.string.single_app_notification_body))
                        .setSmallIcon(android.R.drawable.stat_sys_warning)
                        .setLargeIcon(
                                BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
                        .setPriority(Notification.PRIORITY_DEFAULT).setAutoCancel(true)
                        .addAction(R.drawable.icpc_autorun_stop_24,
                                resources.getString(R.string.notification_action_settings),
                                autoRunSettingsPendingIntent)
                        .addAction(R.drawable.ic_apps_and_games_36dp,
                                resources.getString(R.string.notification_action_stop_app),
                                stopAppPendingIntent)
                        .addAction(R.drawable.ic_do_not_notify,
                                resources.getString(R.string.notification_action_do_not_notify),
                                doNotNotifyPendingIntent)
                        .setContentIntent(resultPendingIntent)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(mContext.getResources().getString(
                                        R.string.single_app_background_notification_body)));

                NotificationManager notificationManager =
                        (NotificationManager) mContext.getSystemService(
                                Context.NOTIFICATION_SERVICE);

                // Posted under the id the service returned, so a later post with the same id
                // replaces this one rather than adding another.
                notificationManager.notify(notifyId, builder.build());
                TelemetryManager.sendAppEvent(TelemetryManager.TelemetryAppEvent.APP_RECOMMENDATION_POSTED, packageName, null, null);
            }
        }
    }

    /**
     * Removes one notification by the id it was posted under. Cancelling an id that is not showing
     * has no effect.
     */
    public void cancelSingleAppNotification(int notifyId) {
        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(
                        Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notifyId);
        Log.d(TAG, "Cancel notification with id: " + notifyId);
    }

    /**
     * Foreground counterpart of the background warning. It asks the service with the foreground
     * flag set to true, adds the remaining time to the expanded text when one is known, and offers
     * two actions instead of three.
     */
    public void postSingleAppForegroundNotification(String packageName, long userId,  int batteryLevel, long timeRemaining) {
        int notifyId = BatteryCenterMonitoringService.requestForNotify(
                mContext, packageName, true, userId, batteryLevel);

        if (notifyId == AppNotifyEntry.invalidNotifyId) {
            Log.d(TAG, "Foreground notification not posted: " + packageName);
            return;
        }

        String notificationDesc;

        // A remaining time of zero or less counts as no estimate, so the plain body is used.
        // Otherwise the time is formatted by BbFormatter and inserted into the body that takes a
        // time argument.
        if (timeRemaining > 0) {
            notificationDesc = mContext.getResources().getString(R.string.single_app_notification_body_with_time,
                    BbFormatter.formatShortElapsedTimeRoundingUpToMinutes(mContext, timeRemaining));
        } else {
            notificationDesc = mContext.getResources().getString(R.string.single_app_notification_body);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        builder.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL);
        final Resources resources = mContext.getResources();

        /* Creates an explicit intent for an AppConfigListActivity. */
        Intent resultIntent = new Intent(mContext, AppConfigListActivity.class);
        // Only this path adds the package extra to the content intent. The background and memory
        // content intents carry none.
        resultIntent.putExtra(NOTIFICATION_CONFIGURE_PACKAGE_NAME, packageName);


        /* The stack builder object will contain an artificial back stack for the
        started Activity. */
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        stackBuilder.addParentStack(AppConfigListActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        Pair<Drawable, String> pair = Utils.getAppInfo(mContext, packageName, userId);

        // Create pending action intent for notification window
        Intent appConfigSeetings = new Intent(mContext, BatteryCenterMonitoringService.class);

        appConfigSeetings.putExtra("packageName", packageName);
        appConfigSeetings.putExtra("appConfigSettings", true);

        // A fresh request code from the counter keeps this PendingIntent separate from the
        // do-not-notify one below, although both target the same service.
        PendingIntent appConfigPendingIntent = PendingIntent.getService(mContext,
                BatteryCenterMonitoringService.sPendingIntentRequestCode++, appConfigSeetings,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent doNotNotify = new Intent(mContext, BatteryCenterMonitoringService.class);

        doNotNotify.putExtra("packageName", packageName);
        doNotNotify.putExtra("doNotNotifyApp", true);

        PendingIntent doNotNotifyPendingIntent = PendingIntent.getService(mContext,
                BatteryCenterMonitoringService.sPendingIntentRequestCode++, doNotNotify,
                PendingIntent.FLAG_UPDATE_CURRENT);

        if (pair != null) {
            // The content intent carries the package, so each app's notification id is its
            // request code.
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(notifyId, PendingIntent.FLAG_UPDATE_CURRENT);

            // The collapsed text is always the plain body. The notificationDesc chosen above, with
            // or without the time, appears only in the expanded style.
            builder.setContentTitle(resources.getString(
                            R.string.single_app_notification_title, pair.second))
                    .setContentText(resources.getString(R.string.single_app_notification_body))
                    .setSmallIcon(android.R.drawable.stat_sys_warning)
                    .setLargeIcon(
                            BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .addAction(R.drawable.ic_apps_and_games_36dp,
                            resources.getString(R.string.notification_action_settings),
                            appConfigPendingIntent)
                    .addAction(R.drawable.ic_do_not_notify,
                            resources.getString(R.string.notification_action_do_not_notify),
                            doNotNotifyPendingIntent)
                    .setContentIntent(resultPendingIntent)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(notificationDesc));

            NotificationManager notificationManager =
                    (NotificationManager) mContext.getSystemService(
                            Context.NOTIFICATION_SERVICE);

            notificationManager.notify(notifyId, builder.build());
            TelemetryManager.sendAppEvent(TelemetryManager.TelemetryAppEvent.APP_RECOMMENDATION_POSTED, packageName, null, null);
        }
    }

    /**
     * Called by the preference listener when the intro finishes. It cancels the intro id whether
     * or not that notification is showing.
     */
    public void removeIntroNotification() {
        NotificationManager notificationManager =
                (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(Utils.INTRO_NOTIFY_ID);
    }

    /**
     * Posts a device-wide low-memory warning. The fixed entry name is passed where a package name
     * normally goes, and the same name goes into both action intents, so the service gets one key
     * for the device entry.
     */
    public void postTotalMemoryLowNotification() {
        int notifyId = BatteryCenterMonitoringService.requestForAppMemoryNotify(
                mContext, "deviceMemoryNotifyEntryName");

        // The invalid id means the service declined this post, so the method returns before
        // building anything.
        if (notifyId == AppNotifyEntry.invalidNotifyId) {
            Log.d(TAG, "Total memory usage notification not posted");
            return;
        }
        final Resources resources = mContext.getResources();

        // Create pending action intent for notification window
        // Settings button to navigate to memory tab
        Intent memorySettings = new Intent(mContext, BatteryCenterMonitoringService.class);

        memorySettings.putExtra("packageName",
                "deviceMemoryNotifyEntryName");
        memorySettings.putExtra("launchMemoryView", true);

        // Settings and do-not-notify each take the next counter value, so their extras stay
        // separate despite the shared target service.
        PendingIntent memorySettingPendingIntent = PendingIntent.getService(mContext,
                BatteryCenterMonitoringService.sPendingIntentRequestCode++, memorySettings,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent doNotNotify = new Intent(mContext, BatteryCenterMonitoringService.class);

        doNotNotify.putExtra("packageName",
                "deviceMemoryNotifyEntryName");
        doNotNotify.putExtra("doNotNotifyMemoryApp", true);

        PendingIntent doNotNotifyPendingIntent = PendingIntent.getService(mContext,
                BatteryCenterMonitoringService.sPendingIntentRequestCode++, doNotNotify,
                PendingIntent.FLAG_UPDATE_CURRENT);

        /* Creates an explicit intent for an AppMemoryActivity. */
        Intent resultIntent = new Intent(mContext, AppMemoryActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        stackBuilder.addParentStack(AppMemoryActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        // Tapping opens AppMemoryActivity on top of its declared parent stack. Request code 0 is
        // also used by the per-app memory content intent, and neither intent carries extras.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        builder.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL);

        // No large icon is set here, unlike every other warning in this class.
        builder.setContentTitle(resources
                .getString(R.string.total_memory_usage_low_notification_title))
                .setContentText(resources
                        .getString(R.string.total_memory_usage_low_notification_body))
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .addAction(R.drawable.icpc_memory_24dp,
                        resources.getString(R.string.notification_action_settings),
                        memorySettingPendingIntent)
                .addAction(R.drawable.ic_do_not_notify,
                        resources.getString(R.string.notification_action_do_not_notify),
                        doNotNotifyPendingIntent)
                .setContentIntent(resultPendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(resources.getString(
                                R.string.total_memory_usage_low_notification_body)));

        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(
                        Context.NOTIFICATION_SERVICE);

        notificationManager.notify(notifyId, builder.build());
        Log.d(TAG, "total memory usage notification pop with id: " + notifyId);
    }

    /**
     * Per-app memory warning with settings, stop and do-not-notify actions. The package name is
     * the key for both the id request and every action intent.
     */
    public void postAppMemoryUsageNotification(String packageName) {
        int notifyId = BatteryCenterMonitoringService.requestForAppMemoryNotify(
                mContext, packageName);

        if (notifyId == AppNotifyEntry.invalidNotifyId) {
            Log.d(TAG, packageName + "'s memory usage notification not posted");
            return;
        }
        final Resources resources = mContext.getResources();

        /* Creates an explicit intent for an AppMemoryActivity. */
        Intent resultIntent = new Intent(mContext, AppMemoryActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        stackBuilder.addParentStack(AppMemoryActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        builder.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL);

        // Get application info
        String appLabel = Utils.getAppLabel(mContext, packageName);

        // An empty label from Utils.getAppLabel ends the method, so nothing is posted. The id
        // request above has already returned by this point.
        if (appLabel.isEmpty()) {
            Log.d(TAG, packageName + "'s memory usage notification not posted cause empty label");
            return;
        }

        // The title joins the resource text and the app label with a single space.
        builder.setContentTitle(resources
                .getString(R.string.app_memory_usage_low_notification_title) + " " + appLabel)
                .setContentText(resources
                        .getString(R.string.app_memory_usage_low_notification_body))
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setPriority(Notification.PRIORITY_DEFAULT);

        // Create pending action intent for notification window
        // Settings button to navigate to memory tab
        Intent memorySettings = new Intent(mContext, BatteryCenterMonitoringService.class);

        memorySettings.putExtra("packageName", packageName);
        memorySettings.putExtra("launchMemoryView", true);

        PendingIntent memorySettingPendingIntent = PendingIntent.getService(mContext,
                BatteryCenterMonitoringService.sPendingIntentRequestCode++, memorySettings,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Stop app action
        Intent stopApp = new Intent(mContext, BatteryCenterMonitoringService.class);

        stopApp.putExtra("packageName", packageName);
        stopApp.putExtra("stopMemoryApp", true);

        // The stop action uses its own memory-specific extra name rather than the one the
        // background battery warning uses.
        PendingIntent stopAppPendingIntent = PendingIntent.getService(mContext,
                BatteryCenterMonitoringService.sPendingIntentRequestCode++, stopApp,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Do not notify me action
        Intent doNotNotify = new Intent(mContext, BatteryCenterMonitoringService.class);

        doNotNotify.putExtra("packageName", packageName);
        doNotNotify.putExtra("doNotNotifyMemoryApp", true);

        PendingIntent doNotNotifyPendingIntent = PendingIntent.getService(mContext,
                BatteryCenterMonitoringService.sPendingIntentRequestCode++, doNotNotify,
                PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        // The large icon, actions and style are added to the builder started above. Order does not
        // matter because nothing is built until notify is called.
        builder.setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
                .addAction(R.drawable.icpc_autorun_stop_24,
                        resources.getString(R.string.notification_action_settings),
                        memorySettingPendingIntent)
                .addAction(R.drawable.ic_apps_and_games_36dp,
                        resources.getString(R.string.notification_action_stop_app),
                        stopAppPendingIntent)
                .addAction(R.drawable.ic_do_not_notify,
                        resources.getString(R.string.notification_action_do_not_notify),
                        doNotNotifyPendingIntent)
                .setContentIntent(resultPendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(mContext.getResources().getString(
                                R.string.app_memory_usage_low_notification_body)));

        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(
                        Context.NOTIFICATION_SERVICE);

        notificationManager.notify(notifyId, builder.build());
        Log.d(TAG, packageName + "'s memory notification pop with id: " + notifyId);
    }

    /**
     * Posts or refreshes the charge reminder under one fixed id. The title and text depend only on
     * whether the current level is below the user's charge-to percentage.
     */
    public void postContextualBatteryNotification(int currentLevel, long timeToThreshold, long timeToCharging) {
        Log.d(TAG, "postContextualBatteryNotification");

        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(
                        Context.NOTIFICATION_SERVICE);

        // If the notification is already showing, update it without sound or vibration
        boolean showNotificationSmall = false;
        // getActiveNotifications returns only the notifications this app has posted that are still
        // showing.
        for (StatusBarNotification notif : notificationManager.getActiveNotifications()) {
            // Finding the contextual battery notification already active means this call only
            // updates the showing notification.
            if (notif.getId() == Utils.CONTEXTUAL_NOTIFY_ID) {
                showNotificationSmall = true;
                break;
            }
        }

        // Create pending intent for 'Ignore Charge Reminder'
        Intent ignoreChargeReminder = new Intent(mContext, BatteryCenterMonitoringService.class);

        // Used as the delete intent, so dismissing the notification sends this extra to the
        // service.
        ignoreChargeReminder.putExtra("ignoreChargeReminder", true);

        PendingIntent deletePendingIntent = PendingIntent.getService(mContext,
                BatteryCenterMonitoringService.sPendingIntentRequestCode++, ignoreChargeReminder,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Create pending intent for Settings button
        Intent settingsIntent = new Intent(mContext, BatteryCenterMonitoringService.class);

        settingsIntent.putExtra("launchSettings", true);

        // Settings button intent. It takes its own request code from the counter so it stays
        // separate from the delete intent above.
        PendingIntent settingsPendingIntent = PendingIntent.getService(mContext,
                BatteryCenterMonitoringService.sPendingIntentRequestCode++, settingsIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Create pending intent for Notification Click
        Intent consoleIntent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);

        // Tapping opens the system battery usage screen through the standard
        // ACTION_POWER_USAGE_SUMMARY action, not an activity of this app.
        PendingIntent consolePendingIntent = PendingIntent.getActivity(mContext, 0, consoleIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);


        final Resources resources = mContext.getResources();

        // The user's charge-to percentage. It drives both branches below and is also inserted into
        // the message.
        int chargeToPercent = BatteryCenterApplication.getRemindBatteryChargingLevel();

        // Determine the correct text to display based on context.
        String notificationText;

        // User level is below threshold,
        if (chargeLevelBelow(currentLevel, chargeToPercent)) {
            // For example, with a threshold of 80, level 79 picks case one, and levels 80 and
            // above pick case two, because being equal does not count as below.
            notificationText = resources.getString(R.string.notification_desc_contextual_case1, chargeToPercent);
            // User level is above threshold,
        } else {
            notificationText = resources.getString(R.string.notification_desc_contextual_case2, chargeToPercent);
        }

        int titleResourceId;
        // Repeats the same test so the title always matches the text chosen above.
        if (chargeLevelBelow(currentLevel, chargeToPercent)) {
            titleResourceId = R.string.notification_title_contextual_case1_1;
        } else {
            titleResourceId = R.string.notification_title_contextual_case2_2;
        }

        // Populate notification object with all relevant properties.
        NotificationCompat.Builder chargeNotification = new NotificationCompat.Builder(mContext);

        // Defaults of 0 when the reminder is already showing post the update without sound,
        // vibration or lights. A first posting gets DEFAULT_ALL.
        chargeNotification
                .setContentTitle(resources.getString(titleResourceId))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText))
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setContentIntent(consolePendingIntent)
                .setDeleteIntent(deletePendingIntent)
                .addAction(android.R.drawable.ic_popup_reminder, resources.getString(R.string.action_settings),
                        settingsPendingIntent)
                .setAutoCancel(true)
                .setDefaults(showNotificationSmall ? 0 : Notification.DEFAULT_ALL);

        // Uses the same id every time, so this replaces any reminder already showing instead of
        // adding a second one.
        notificationManager.notify(Utils.CONTEXTUAL_NOTIFY_ID, chargeNotification.build());
    }

    /**
     * A strict less-than test, so a level equal to the threshold is not below it.
     */
    private static boolean chargeLevelBelow(int currentLevel, int threshold) {
        return currentLevel < threshold;
    }

    /**
     * Cancels the charge reminder by its fixed id. If the reminder is not showing, this has no
     * effect.
     */
    public void cancelContextualBatteryNotification() {
        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(
                        Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(Utils.CONTEXTUAL_NOTIFY_ID);
        Log.d(TAG, "cancelContextualBatteryNotification");
    }

    /**
     * Clears every notification this app has posted, including the intro, the charge reminder and
     * all per-app warnings, in one NotificationManager call.
     */
    public void cancelAllNotification() {
        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(
                        Context.NOTIFICATION_SERVICE);

        notificationManager.cancelAll();
        Log.d(TAG, "Cancelling all notifications");
    }
}
