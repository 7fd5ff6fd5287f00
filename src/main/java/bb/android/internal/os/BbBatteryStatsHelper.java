/*
 * Wraps the framework BatteryStatsHelper so that callers can use it through one object. The public
 * constructor builds the helper, and each method then hands its call to that helper. The usual
 * order is create, then refreshStats, before reading getStats or getUsageList.
 */
package bb.android.internal.os;

import android.content.Context;
import android.os.BatteryStats;
import android.os.Bundle;
import android.os.UserHandle;

import com.android.internal.os.BatterySipper;
import com.android.internal.os.BatteryStatsHelper;

import java.util.List;

public final class BbBatteryStatsHelper {

    private final BatteryStatsHelper mStatsHelper;

    /**
     * This constructor leaves the helper null, so any method called on an instance built this way
     * would throw.
     */
    @SuppressWarnings("unused")
    private BbBatteryStatsHelper() {
        mStatsHelper = null;
    }

    @SuppressWarnings("unused")
    public BbBatteryStatsHelper(Context context, boolean collectBatteryBroadcast) {
        // The flag is handed straight to BatteryStatsHelper; this class adds no meaning to it.
        mStatsHelper = new BatteryStatsHelper(context, collectBatteryBroadcast);
    }

    public void clearStats() {
        mStatsHelper.clearStats();
    }

    public BatteryStats getStats() {
        return mStatsHelper.getStats();
    }

    public void create(Bundle icicle) {
        mStatsHelper.create(icicle);
    }

    public void refreshStats(int statsType, List<UserHandle> asUsers) {
        mStatsHelper.refreshStats(statsType, asUsers);
    }

    public List<BatterySipper> getUsageList() {
        return mStatsHelper.getUsageList();
    }
}
