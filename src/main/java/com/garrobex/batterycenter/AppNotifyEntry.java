/*
 * Holds per-package notification state for two kinds of event: battery drain, split into
 * foreground and background, and low memory. For each it keeps the posted notification ids, event
 * counts, do-not-notify flags and last-notify times. Ids and timestamps start at -1 to mean none,
 * counts start at 0 and flags at false. Every field changes only through its setter or increment
 * method, and the given values are not checked.
 */
package com.garrobex.batterycenter;

public class AppNotifyEntry {
    /**
     * Sentinel -1 values: an id or timestamp still equal to these has not been set since
     * construction, or was set back to them.
     */
    public static final int invalidNotifyId = -1;
    public static final int invalidTimestamp = -1;
    private String mPackageName;
    private int mDrainForegroundId = invalidNotifyId;
    private int mDrainBackgroundId = invalidNotifyId;
    private int mMemoryLowId = invalidNotifyId;
    private boolean mDrainDoNotNotify = false;
    private boolean mMemoryLowDoNotNotify = false;
    private int mDrainFgEventCount = 0;
    private int mDrainBgEventCount = 0;
    private int mMemoryLowEventCount = 0;
    /**
     * The timestamps are long but start from the int sentinel, widened to -1L.
     */
    private long mDrainNotifyTimestamp = invalidTimestamp;
    private long mMemoryLowNotifyTimestamp = invalidTimestamp;

    public AppNotifyEntry(String packageName) {
        mPackageName = packageName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public int getDrainForegroundId() {
        return mDrainForegroundId;
    }

    public int getDrainBackgroundId() {
        return mDrainBackgroundId;
    }

    public int getMemoryLowId() {
        return mMemoryLowId;
    }

    public void setMemoryLowId(int memoryLowId) {
        mMemoryLowId = memoryLowId;
    }

    public void setDrainForegroundId(int drainForegroundId) {
        mDrainForegroundId = drainForegroundId;
    }

    public void setDrainBackgroundId(int drainBackgroundId) {
        mDrainBackgroundId = drainBackgroundId;
    }

    public int getDrainFgEventCount() {
        return mDrainFgEventCount;
    }

    /**
     * Routes one event to the foreground or background counter; the Boolean is unboxed, so null
     * throws NullPointerException.
     */
    public void incDrainEventCount(Boolean isFgApp) {
        if(isFgApp)
        {
            mDrainFgEventCount++;
        }
        else
        {
            mDrainBgEventCount++;
        }
    }

    public void setDrainFgEventCount(int drainFgEventCount){mDrainFgEventCount=drainFgEventCount;}

    public int getDrainBgEventCount() {
        return mDrainBgEventCount;
    }

    public void setDrainBgEventCount(int drainBgEventCount) {
        mDrainBgEventCount = drainBgEventCount;
    }

    /**
     * Sum of both drain counters, for example 3 foreground plus 2 background events gives 5; there
     * is no separate total field to keep in step.
     */
    public int getDrainTotalEventCount()
    {
        return mDrainFgEventCount + mDrainBgEventCount;
    }

    public int getMemoryLowEventCount() {
        return mMemoryLowEventCount;
    }

    public void incMemoryLowEventCount() {
        mMemoryLowEventCount ++;
    }

    public void setMemoryLowEventCount(int memoryLowEventCount) {
        mMemoryLowEventCount = memoryLowEventCount;
    }

    public boolean isDrainDoNotNotify() {
        return mDrainDoNotNotify;
    }

    public boolean isMemoryLowDoNotNotify() {
        return mMemoryLowDoNotNotify;
    }

    public long getDrainTimestamp() {
        return mDrainNotifyTimestamp;
    }

    public long getMemoryLowTimestamp() {
        return mMemoryLowNotifyTimestamp;
    }

    public void setDrainDoNotNotify(boolean drainDoNotNotify) {
        mDrainDoNotNotify = drainDoNotNotify;
    }

    public void setMemoryLowDoNotNotify(boolean memoryLowDoNotNotify)
    {
        mMemoryLowDoNotNotify = memoryLowDoNotNotify;
    }

    public void setDrainNotifyTimestamp(long drainTimestamp) {
        mDrainNotifyTimestamp = drainTimestamp;
    }

    public void setMemoryLowNotifyTimestamp(long memoryLowTimestamp)
    {
        mMemoryLowNotifyTimestamp = memoryLowTimestamp;
    }
}
