/*
 * Maps an app uid to the UserHandle of the user that owns it.
 */
package bb.android.internal.os;

import android.os.UserHandle;

public final class BbUserHandle {

    public static final UserHandle getHandleForUid(int uid) {
        // getUserId divides by the per-user uid range, so for example uid 1010123 gives user 10.
        return new UserHandle(UserHandle.getUserId(uid));
    }

}
