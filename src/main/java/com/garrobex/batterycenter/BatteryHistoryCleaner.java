/*
 * On each charging event, this deletes battery level events, charging events and app
 * recommendations that are older than the retention window, running at most once per retention
 * interval. The time of the last cleanup is kept in the "prefs" shared preferences and cached in
 * memory, so the preferences file is read only on the first event after creation. A single
 * instance is built lazily by getInstance from the first context passed in.
 */
package com.garrobex.batterycenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.garrobex.batterycenter.database.DatabaseHelper;
import com.garrobex.batterycenter.listener.ChargingEventListener;
import com.garrobex.batterycenter.model.ChargingEvent;

/**
 * Battery history cleaner
 * This class cleans the battery history events older than the configured
 * history retention interval
 */
public class BatteryHistoryCleaner
        implements ChargingEventListener {

    public static final String TAG = BatteryHistoryCleaner.class.getSimpleName();

    private static final String PREFS_KEY_LAST_CLEANUP_TIMESTAMP = "lastCleanupTimestamp";
    private static BatteryHistoryCleaner sInstance = null;
    /**
     * 86,400,000 ms. This is computed in int arithmetic, which fits without overflow.
     */
    private static final long DAY_IN_MILISECOND = 24 * 60 * 60 * 1000;

    private long mHistoryRetentionInterval;

    private DatabaseHelper mDatabaseHelper = null;
    private final Context mContext;

    /**
     * -1 means the stored cleanup timestamp has not been read yet; after a cleanup it holds that
     * cleanup's time.
     */
    private long mLastCleanupTimestamp = -1;

    private BatteryHistoryCleaner(final Context context) {
        mDatabaseHelper = DatabaseHelper.getInstance(context);
        mContext = context;
        // Converts the configured day count to milliseconds. The int resource is multiplied by a
        // long constant, so the product is long; for example, 30 days gives 2,592,000,000 ms.
        mHistoryRetentionInterval = mContext.getResources().getInteger(
                R.integer.history_retention_interval_in_days)
                * DAY_IN_MILISECOND;
    }

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static BatteryHistoryCleaner getInstance(final Context context) {
        if (null == sInstance) {
            sInstance = new BatteryHistoryCleaner(context);
        }
        return sInstance;
    }

    @Override
    public void onChargingEvent(final ChargingEvent event) {
        SharedPreferences prefs = mContext.getSharedPreferences("prefs",
                Context.MODE_PRIVATE);
        final long now = System.currentTimeMillis();
        // Only load SharedPreferences once
        if (-1 == mLastCleanupTimestamp) {
            mLastCleanupTimestamp = prefs.getLong(
                    PREFS_KEY_LAST_CLEANUP_TIMESTAMP, -1);
        }
        // Runs when no cleanup has been recorded, or when more than one full interval has passed.
        // For example, with a 30-day interval and a cleanup 31 days ago, everything stamped before
        // now minus 30 days is deleted.
        if (-1 == mLastCleanupTimestamp || now - mLastCleanupTimestamp > mHistoryRetentionInterval) {
            final long deleteBeforeTimestamp = now - mHistoryRetentionInterval;
            Log.d(TAG, "Cleaning history");
            mDatabaseHelper.deleteBatteryEventsPriorTo(deleteBeforeTimestamp);
            mDatabaseHelper.deleteChargingEventsPriorTo(deleteBeforeTimestamp);
            mDatabaseHelper.deleteAppRecommendationsPriorTo(deleteBeforeTimestamp);

            // Update value in preferences
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(PREFS_KEY_LAST_CLEANUP_TIMESTAMP, now);
            // commit writes synchronously, and the cached field is updated afterwards so the next
            // event can skip the preferences read.
            editor.commit();
            mLastCleanupTimestamp = now;
        }
    }
}
