// Stand-in for the platform's battery statistics helper, which android-all 15 no longer holds. See README.md, "Stand-ins".
package com.android.internal.os;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.BatteryStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserHandle;
import android.util.SparseArray;

import com.android.server.power.stats.BatteryStatsImpl;
import com.android.server.power.stats.PowerStatsUidResolver;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's battery statistics helper, which android-all 15 no longer holds.
 *
 * The statistics are the platform's own BatteryStatsImpl, one for the device, fed with every
 * battery broadcast the way the battery service feeds it, so its time estimates come from the
 * levels and times the device reported. The per-app power since the last charge is reported by
 * the device side through {@link #reportAppPower}; refreshStats takes it as the usage list.
 */
public class BatteryStatsHelper {

    private static BatteryStatsImpl sStats;
    private static final Map<Integer, BatterySipper> sAppPower = new LinkedHashMap<>();

    private final Context mContext;
    private List<BatterySipper> mUsageList;

    public BatteryStatsHelper(Context context, boolean collectBatteryBroadcast) {
        mContext = context.getApplicationContext();
    }

    /**
     * Creates the device's statistics on first use and feeds them each battery broadcast.
     */
    public void create(Bundle icicle) {
        synchronized (BatteryStatsHelper.class) {
            if (sStats != null) {
                return;
            }
            final BatteryStatsImpl stats = new BatteryStatsImpl(
                    new BatteryStatsImpl.BatteryStatsConfig.Builder().build(),
                    Clock.SYSTEM_CLOCK, new MonotonicClock(0, Clock.SYSTEM_CLOCK),
                    new File(mContext.getFilesDir(), "batterystats"),
                    new Handler(Looper.getMainLooper()), null, null, null,
                    new PowerProfile(mContext),
                    new CpuScalingPolicies(new SparseArray<>(), new SparseArray<>()),
                    new PowerStatsUidResolver());
            // No radio, wifi or cpu statistics are collected beside the battery state.
            stats.setExternalStatsSyncLocked((BatteryStatsImpl.ExternalStatsSync) Proxy.newProxyInstance(
                    BatteryStatsHelper.class.getClassLoader(),
                    new Class<?>[] {BatteryStatsImpl.ExternalStatsSync.class}, (proxy, method, args) -> null));
            mContext.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    synchronized (stats) {
                        stats.setBatteryStateLocked(
                                intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0),
                                intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0),
                                intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0),
                                intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0),
                                intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0),
                                intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0),
                                // The broadcast carries no time to full: -1 lets the
                                // statistics estimate it from the charge steps.
                                intent.getIntExtra("charge_counter", 0), 0, -1,
                                SystemClock.elapsedRealtime(), SystemClock.uptimeMillis(),
                                System.currentTimeMillis());
                    }
                }
            }, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            sStats = stats;
        }
    }

    public void clearStats() {
        mUsageList = null;
    }

    public BatteryStats getStats() {
        return sStats;
    }

    /**
     * Takes the per-app power the device reported for the given users as the usage list.
     */
    public void refreshStats(int statsType, List<UserHandle> asUsers) {
        final List<BatterySipper> usage = new ArrayList<>();
        synchronized (sAppPower) {
            for (BatterySipper sipper : sAppPower.values()) {
                if (asUsers.contains(UserHandle.of(sipper.userId))) {
                    usage.add(sipper);
                }
            }
        }
        mUsageList = usage;
    }

    public List<BatterySipper> getUsageList() {
        return mUsageList;
    }

    /**
     * The device side: the power, in mAh, that the app of the uid used since the last charge.
     */
    public static void reportAppPower(String packageName, int uid, double powerMah) {
        synchronized (sAppPower) {
            sAppPower.put(uid, new BatterySipper(packageName, uid, powerMah));
        }
    }
}
