// Stand-in for the platform's per-app power record, which android-all 15 no longer holds. See README.md, "Stand-ins".
package com.android.internal.os;

import android.os.UserHandle;

/**
 * Stand-in for the platform's per-app power record, which android-all 15 no longer holds: the
 * power an app's uid used since the device last charged.
 */
public class BatterySipper {

    public enum DrainType {
        APP
    }

    /**
     * The uid whose power this record counts.
     */
    public static final class Uid {
        private final int mUid;

        Uid(int uid) {
            mUid = uid;
        }

        public int getUid() {
            return mUid;
        }
    }

    public final DrainType drainType = DrainType.APP;
    public final String packageWithHighestDrain;
    public final double totalPowerMah;
    public final Uid uidObj;
    public final int userId;

    public BatterySipper(String packageName, int uid, double totalPowerMah) {
        this.packageWithHighestDrain = packageName;
        this.totalPowerMah = totalPowerMah;
        this.uidObj = new Uid(uid);
        this.userId = UserHandle.getUserId(uid);
    }
}
