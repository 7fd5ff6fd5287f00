package com.garrobex.batterycenter;

import android.content.Context;

import com.garrobex.batterycenter.database.DatabaseHelper;
import com.garrobex.batterycenter.listener.BatteryLevelEventListener;
import com.garrobex.batterycenter.listener.ChargingEventListener;
import com.garrobex.batterycenter.model.BatteryLevelEvent;
import com.garrobex.batterycenter.model.ChargingEvent;

/**
 * Battery history callback handler
 */

public class BatteryHistoryRecorder implements BatteryLevelEventListener,
        ChargingEventListener {
    /**
     * Created on the first getInstance() call; the context passed then decides which
     * DatabaseHelper is used.
     */
    private static BatteryHistoryRecorder sInstance = null;

    private DatabaseHelper mDatabaseHelper = null;



    /**
     * Only the database helper is kept; the context itself is not stored.
     */
    private BatteryHistoryRecorder(final Context context) {
        mDatabaseHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * Get the instance for BatteryHistoryRecorder
     * 
     * @param context
     * @return BatteryHistoryRecorder instance
     */
    public static BatteryHistoryRecorder getInstance(final Context context) {
        if (null == sInstance) {
            sInstance = new BatteryHistoryRecorder(context);
        }

        return sInstance;
    }


    @Override
    /**
     * When a battery level event occurred, insert it into the database
     * @see com.garrobex.batterycenter.listener.BatteryLevelEventListener#onBatteryLevelEvent(com.garrobex.batterycenter.model.BatteryLevelEvent)
     */
    public void onBatteryLevelEvent(final BatteryLevelEvent event) {

        // Every level event is written as it arrives, without filtering or deduplication.
        mDatabaseHelper.insertBatteryEvents(event);
    }

    @Override
    /**
     * When a charging event occurred, insert it into the database
     * @see com.garrobex.batterycenter.listener.ChargingEventListener#onChargingEvent(com.garrobex.batterycenter.model.ChargingEvent)
     */
    public void onChargingEvent(final ChargingEvent event) {
        // Both connect and disconnect events are stored, so the charging history keeps the full
        // sequence that getChargingWindow scans.
        mDatabaseHelper.insertChargingEvents(event);
    }
}
