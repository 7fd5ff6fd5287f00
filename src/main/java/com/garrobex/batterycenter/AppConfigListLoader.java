/*
 * Builds, on a background thread, the flat list shown in the app config list: a recommendations
 * section and then a configured-apps section, each preceded by a header only when it is non-empty.
 * Recommendations come from database rows, grouped and counted per package and user. Configured
 * apps come from AppConfigUtils. Both sections skip apps for which Utils.getAppInfo returns null,
 * and each is sorted by its own comparator. A content observer and two broadcast receivers,
 * registered in onStartObserving and removed in onStopObserving, call onContentChanged so the list
 * reloads when configs, recommendations or packages change.
 */
package com.garrobex.batterycenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.util.MutableInt;

import com.garrobex.batterycenter.database.DatabaseHelper;
import com.garrobex.batterycenter.model.AppConfig;
import com.garrobex.batterycenter.model.AppRecommendation;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loader that loads app recommendations and configured apps for the app config list.
 */
public class AppConfigListLoader extends ListLoader {
    @SuppressWarnings("unused")
    private static final String TAG = "AppConfigListLoader";

    /**
     * @param context used to access resources and the database
     */
    public AppConfigListLoader(Context context) {
        // Field initializers, including mPackageChangedFilter, run before this body, so the filter
        // already exists here. The "package" data scheme is required because package broadcasts
        // carry a package: data URI, and a filter with no scheme matches only intents without
        // data.
        super(context);

        mPackageChangedFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        mPackageChangedFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        mPackageChangedFilter.addDataScheme("package");
    }

    /**
     * A {@link BroadcastReceiver} to handle changes of the recommendations.
     */
    private final BroadcastReceiver mRecommendationsUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the recommendations-changed action is handled. The list activity sends it after
            // deleting an app's recommendations when a recommendation row is selected.
            if(intent.getAction().equals("com.garrobex.batterycenter.RECOMMENDATIONS_CHANGED")) {
                onContentChanged();
            }
        }
    };

    /**
     * The intent filter associated with the recommendations {@link BroadcastReceiver} to
     * register with the framework.
     */
    private final IntentFilter mRecommendationsUpdatefilter =
            new IntentFilter("com.garrobex.batterycenter.RECOMMENDATIONS_CHANGED");

    private final BroadcastReceiver mPackageChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(Intent.ACTION_PACKAGE_CHANGED)) {
                onContentChanged();
            } else if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                // A removal triggers a reload only when data was removed and the package is not
                // being replaced, so an app update's remove-then-add broadcasts do not reload the
                // list.
                boolean removed = intent.getBooleanExtra(Intent.EXTRA_DATA_REMOVED, false);
                boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                if(removed && !replacing) {
                    onContentChanged();
                }
            }
        }
    };

    private final IntentFilter mPackageChangedFilter = new IntentFilter();

    /**
     * new Handler() binds to the Looper of the thread that constructs the loader, so onChange runs
     * on that thread rather than on the background load thread.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    };

    /**
     * Loads the items associated with the provided loader.
     *
     * @return the app config info associated with this loader
     */
    @Override
    public List loadInBackground() {
        Resources resources = getContext().getResources();
        List result = new ArrayList();

        // Recommendations come first. The fragment maps each object's class to a row type, so this
        // list mixes header and item objects. If both sections are empty, the result is an empty
        // list.
        final List<AppRecommendationListItem> recommendedApps = getAppConfigRecommendations(resources);
        if (!recommendedApps.isEmpty()) {
            result.add(new AppConfigListHeader(resources.getString(R.string.app_config_list_recommendations_header)));
            result.addAll(recommendedApps);
        }

        final List<AppConfigListItem> configuredApps = getAppConfigListItems(resources);
        if (!configuredApps.isEmpty()) {
            result.add(new AppConfigListHeader(resources.getString(R.string.app_config_list_configured_apps_header)));
            result.addAll(configuredApps);
        }

        return result;
    }

    @NonNull
    private List<AppConfigListItem> getAppConfigListItems(Resources resources) {
        List<AppConfigListItem> entries = new ArrayList<AppConfigListItem>();

        // basicLevel is used as an index into this labels array, so basicLevel 0 shows the first
        // label. Advanced mode shows the advanced label instead.
        final String[] basicLevelNames = resources.getStringArray(R.array.basic_level_selector_labels_array);
        final String advance = resources.getString(R.string.advanced);
        List<AppConfig> appConfigs = AppConfigUtils.getAppConfigList(getContext());
        for(AppConfig appConfig : appConfigs) {
            Pair<Drawable, String> info = Utils.getAppInfo(getContext(), appConfig.packageName, appConfig.userId);
            // Apps whose info cannot be resolved are left out of the list, but their stored config
            // is not touched here.
            if (info != null) {
                String level = appConfig.advancedMode ? advance : basicLevelNames[appConfig.basicLevel];
                entries.add(new AppConfigListItem(appConfig.packageName,
                        appConfig.userId,
                        info.first,
                        info.second,
                        level,
                        appConfig.enabled));
            }
        }

        // Order entries by name
        Collections.sort(entries, new AlphaAppConfigListItemComparator());
        return entries;
    }

    @NonNull
    private List<AppRecommendationListItem> getAppConfigRecommendations(Resources resources) {
        List<AppRecommendationListItem> entries = new ArrayList<AppRecommendationListItem>();

        final DatabaseHelper databaseHelper =
                DatabaseHelper.getInstance(getContext().getApplicationContext());

        List<AppRecommendation> appRecommendationList = databaseHelper.readAppRecommendations();

        // The key is package name plus user id, so the same package under two users is counted
        // separately. For example, three rows for one package and user give a count of 3.
        Map<Pair<String, Long>, MutableInt> totalRecommendations = new HashMap<>();
        // get number of recommendations per each package
        for(AppRecommendation appRecommendation : appRecommendationList) {
            Pair<String, Long> key = new Pair<>(appRecommendation.packageName, appRecommendation.userId);
            MutableInt counter = totalRecommendations.get(key);
            if (counter != null){
                counter.value++;
            } else {
                totalRecommendations.put(key, new MutableInt(1));
            }
        }

        // HashMap iteration order is arbitrary, so the sort at the end sets the final order.
        for(Map.Entry<Pair<String, Long>, MutableInt> item : totalRecommendations.entrySet()) {
            String packageName = item.getKey().first;
            Long userId = item.getKey().second;
            Pair<Drawable, String> info = Utils.getAppInfo(getContext(), packageName, userId);
            if (info != null) {
                entries.add(new AppRecommendationListItem(packageName,
                        userId,
                        info.first,
                        info.second,
                        resources.getDrawable(R.drawable.ic_warning_black_48dp, null),
                        resources.getDrawable(R.drawable.level_indicator, null),
                        item.getValue().value));
            }
        }

        // Order entries by count, then by name
        Collections.sort(entries, new LevelAlphaAppRecommendationListItemComparator());
        return entries;
    }


    /**
     * Registers for config, recommendation and package changes.
     */
    @Override
    public void onStartObserving() {
        Context context = getContext();

        // notifyForDescendants is true, so a change to any URI under CONTENT_URI also triggers a
        // reload.
        context.getContentResolver().registerContentObserver(AppConfigUtils.CONTENT_URI, true,
                mObserver);
        // Each registration here must be matched by the unregister calls in onStopObserving,
        // because unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        context.registerReceiver(mRecommendationsUpdateReceiver, mRecommendationsUpdatefilter);
        context.registerReceiver(mPackageChangedReceiver, mPackageChangedFilter);
    }

    /**
     * Unregisters the observer and receivers.
     */
    @Override
    public void onStopObserving() {
        Context context = getContext();

        context.getContentResolver().unregisterContentObserver(mObserver);
        context.unregisterReceiver(mRecommendationsUpdateReceiver);
        context.unregisterReceiver(mPackageChangedReceiver);
    }

    private final class AlphaAppConfigListItemComparator implements Comparator<AppConfigListItem> {
        /**
         * The Collator compares labels by the default locale's rules rather than by raw character
         * codes.
         */
        private final Collator mCollator = Collator.getInstance();

        @Override
        public int compare(AppConfigListItem object1, AppConfigListItem object2) {
            return mCollator.compare(object1.label, object2.label);
        }
    }

    private final class LevelAlphaAppRecommendationListItemComparator implements Comparator<AppRecommendationListItem> {
        private final Collator mCollator = Collator.getInstance();

        @Override
        public int compare(AppRecommendationListItem object1, AppRecommendationListItem object2) {
            // Higher counts sort first, with ties broken by label. For example, counts 2 and 5
            // give 5 - 2 = 3, placing the count-5 item before the count-2 item.
            return object1.count == object2.count ?
                    mCollator.compare(object1.label, object2.label) :
                    (object2.count - object1.count);
        }
    }
}
