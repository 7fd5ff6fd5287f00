/*
 * Lets app code force-stop a package through the given ActivityManager.
 */
package bb.android.app;

import android.app.ActivityManager;

public class BbActivityManager {

    public static void forceStopPackage(ActivityManager activityManager, String packageName) {
        activityManager.forceStopPackage(packageName);
    }
}
