package com.garrobex.batterycenter.model;

import com.garrobex.batterycenter.database.IdGenerator;

/**
 * The historic item is item which is specific to point in time
 */
public class HistoricItem {

    private long mId;
    private final long mTimestamp;

    protected HistoricItem() {
        mId = IdGenerator.getInstance().getId();
        // Milliseconds, unlike the seconds in the upper bits of the id.
        mTimestamp = System.currentTimeMillis();
    }

    protected HistoricItem(long id, long timestamp) {
        mId = id;
        mTimestamp = timestamp;
    }

    public long getId() {
        return mId;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

}
