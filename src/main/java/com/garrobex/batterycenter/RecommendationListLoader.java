/*
 * Builds the recommendation rows on a background thread and keeps them current. loadInBackground
 * always adds the app config row and adds the memory and auto-run rows only when supported. It
 * computes the levels of the settings-based rows through RecommendationUtils and sorts them by
 * level, highest first. While observing, a content observer on brightness, screen timeout and
 * low-power trigger settings feeds into recommendationListChanged. So does a receiver for location
 * mode, power connect/disconnect and power-save whitelist broadcasts. That method marks the
 * content changed and broadcasts RECOMMENDATION_LIST_CHANGED so the details screen can refresh.
 * Start and stop observing pair up through null checks on the two fields.
 */
package com.garrobex.batterycenter;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.os.Handler;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecommendationListLoader extends ListLoader<RecommendationListItem> {

    /**
     * Non-null exactly while registered, which makes repeated start or stop calls harmless.
     */
    private ContentObserver mObserver;
    private BroadcastReceiver mReceiver;
    /**
     * Last live wallpaper level pushed by the fragment; it starts at 0, so the first push of a
     * non-zero level triggers a reload. loadInBackground computes its own level and does not read
     * this field.
     */
    private int mRecommendLiveWallpaper;

    public RecommendationListLoader(Context context) {
        super(context);
    }

    @Override
    public List<RecommendationListItem> loadInBackground() {
        List<RecommendationListItem> list = new ArrayList<>();
        final Context context = getContext();

        // The app config, memory and auto-run rows use fixed levels. The remaining rows take
        // levels computed from current settings.
        list.add(new RecommendationListItem(
                RecommendationUtils.RECOMMENDATION_TYPE_PACKAGE_CONFIG_LIST,
                        context.getString(R.string.recommend_app_config_list_title),
                        context.getString(R.string.recommend_app_config_list_description),
                        RecommendationUtils.RECOMMENDATION_APP_GAMES));

        // The list length varies with the memory and auto-run checks.
        if(Utils.isMemoryActivityAllowed(context)) {
            list.add(new RecommendationListItem(
                    RecommendationUtils.RECOMMENDATION_TYPE_MEMORY,
                    context.getString(R.string.recommend_memory_list_title),
                    context.getString(R.string.recommend_memory_list_description),
                    RecommendationUtils.RECOMMENDATION_MEMORY));
        }

        if(AutoRunAppsUtils.isAppAutoStartSupported(context) ) {
            list.add(new RecommendationListItem(
                    RecommendationUtils.RECOMMENDATION_TYPE_AUTO_RUN_APPS,
                    context.getString(R.string.recommend_auto_run_list_title),
                    context.getString(R.string.recommend_auto_run_list_description),
                    RecommendationUtils.RECOMMENDATION_AUTORUN));
        }


        list.add(new RecommendationListItem(
                RecommendationUtils.RECOMMENDATION_TYPE_BRIGHTNESS_LEVEL,
                context.getString(R.string.recommend_brightness_level_title),
                context.getString(R.string.recommend_brightness_level_description),
                RecommendationUtils.recommendBrightnessLevel(context)));

        list.add(new RecommendationListItem(
                RecommendationUtils.RECOMMENDATION_TYPE_BRIGHTNESS_ADAPTIVE,
                context.getString(R.string.recommend_brightness_adaptive_title),
                context.getString(R.string.recommend_brightness_adaptive_description),
                RecommendationUtils.recommendBrightnessAdaptive(context)));

        list.add(new RecommendationListItem(
                RecommendationUtils.RECOMMENDATION_TYPE_SCREEN_TIMEOUT,
                context.getString(R.string.recommend_screen_timeout_title),
                context.getString(R.string.recommend_screen_timeout_description),
                RecommendationUtils.recommendScreenTimeout(context)));

        list.add(new RecommendationListItem(
                RecommendationUtils.RECOMMENDATION_TYPE_LOCATION_MODE,
                context.getString(R.string.recommend_location_mode_title),
                context.getString(R.string.recommend_location_mode_description),
                RecommendationUtils.recommendLocationMode(context)));

        list.add(new RecommendationListItem(
                RecommendationUtils.RECOMMENDATION_TYPE_LIVE_WALLPAPER,
                context.getString(R.string.recommend_live_wallpaper_title),
                context.getString(R.string.recommend_live_wallpaper_description),
                RecommendationUtils.recommendLiveWallpaper(context)));

        list.add(new RecommendationListItem(
                RecommendationUtils.RECOMMENDATION_TYPE_BATTERY_SAVER,
                context.getString(R.string.recommend_battery_saver_title),
                context.getString(R.string.recommend_battery_saver_description),
                RecommendationUtils.recommendBatterySaver(context)));

        list.add(new RecommendationListItem(
                RecommendationUtils.RECOMMENDATION_TYPE_BATTERY_OPTIMIZATION,
                context.getString(R.string.recommend_battery_optimization_title),
                context.getString(R.string.recommend_battery_optimization_description),
                RecommendationUtils.recommendBatteryOptimization(context)));

        list.add(new RecommendationListItem(
                RecommendationUtils.RECOMMENDATION_TYPE_RAPID_DRAIN,
                context.getString(R.string.recommend_battery_rapid_drain_title),
                context.getString(R.string.recommend_battery_rapid_drain_description),
                RecommendationUtils.recommendRapidDrainApp(context)));

        // Sort by highest recommended.
        Collections.sort(list, new RecommendationListItemComparator());

        return list;
    }

    @Override
    public void onStartObserving() {
        if (mObserver == null) {
            mObserver = new RecommendationListObserver();

            ContentResolver resolver = getContext().getContentResolver();
            // The second argument, true, also matches descendant URIs. All five registrations
            // share one observer, so a single unregister removes them all.
            resolver.registerContentObserver(
                    Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE),
                    true, mObserver);
            resolver.registerContentObserver(
                    Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS),
                    true, mObserver);
            // Observed by raw key name rather than a Settings constant.
            resolver.registerContentObserver(
                    Settings.System.getUriFor("screen_auto_brightness_adj"),
                    true, mObserver);
            resolver.registerContentObserver(
                    Settings.System.getUriFor(Settings.System.SCREEN_OFF_TIMEOUT),
                    true, mObserver);
            // Read from the Global table, unlike the System settings above.
            resolver.registerContentObserver(
                    Settings.Global.getUriFor("low_power_trigger_level"),
                    true, mObserver);
        }

        if (mReceiver == null) {
            mReceiver = new RecommendationListReceiver();

            // Location mode changes arrive as a broadcast rather than a settings change.
            IntentFilter filter = new IntentFilter(LocationManager.MODE_CHANGED_ACTION);
            filter.addAction(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            filter.addAction("android.os.action.POWER_SAVE_WHITELIST_CHANGED");
            getContext().registerReceiver(mReceiver, filter);
        }
    }

    @Override
    public void onStopObserving() {
        if (mObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }

        if (mReceiver != null) {
            getContext().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    public void recommendationListChanged() {
        // Through the standard Loader behaviour, a started loader reloads now; otherwise the
        // change is remembered for when it starts.
        onContentChanged();

        // The recommendation details activity listens for this broadcast in order to update
        // individual items.
        getContext().sendBroadcast(new Intent("com.garrobex.batterycenter.RECOMMENDATION_LIST_CHANGED"));
    }

    /**
     * Reloads only on a real change. If 0 is stored and 2 is pushed, the loader stores 2 and
     * reloads; pushing 2 again does nothing.
     */
    public void updateRecommendLiveWallpaper(int recommended) {
        if (mRecommendLiveWallpaper != recommended) {
            mRecommendLiveWallpaper = recommended;
            recommendationListChanged();
        }
    }

    private static class RecommendationListItemComparator implements Comparator<RecommendationListItem> {
        @Override
        public int compare(RecommendationListItem object1, RecommendationListItem object2) {
            // Descending order. compare(3, 1) gives 1 - 3 = -2, so the level-3 item comes first.
            // Collections.sort is stable, so tied rows keep their insertion order.
            return object2.recommended - object1.recommended;
        }
    }

    private final class RecommendationListObserver extends ContentObserver {
        public RecommendationListObserver() {
            // new Handler() binds to the creating thread's Looper, and onChange runs on that
            // thread.
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            recommendationListChanged();
        }
    }

    private final class RecommendationListReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every registered action is handled the same way; the intent is not inspected.
            recommendationListChanged();
        }
    }
}
