package com.garrobex.batterycenter;

import android.app.ActivityManager;

/**
 * A running app process with its total memory use (PSS) in KB.
 */
public class ApplicationInfoEntry {
    public final ActivityManager.RunningAppProcessInfo appProcessInfo;
    public final int processMemoryUsageKB;

    public ApplicationInfoEntry(ActivityManager.RunningAppProcessInfo appProcessInfo,
            int processMemoryUsageKB) {
        this.appProcessInfo = appProcessInfo;
        this.processMemoryUsageKB = processMemoryUsageKB;
    }
}
