package com.garrobex.batterycenter;

import com.android.internal.os.BatterySipper;

/**
 * The power use and foreground time of one app when a drain snapshot was taken.
 */
public class AppSnapShot {
    private final BatterySipper mSipper;
    private final long mTotalForegroundTime;

    public AppSnapShot(String packageName, BatterySipper sipper, long totalForegroundTime) {
        mSipper = sipper;
        mTotalForegroundTime = totalForegroundTime;
    }

    public BatterySipper getSipper() {
        return mSipper;
    }

    public long getTotalForegroundTime() {
        return mTotalForegroundTime;
    }
}
