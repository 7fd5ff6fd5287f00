/*
 * Exposes the framework formatter that turns a duration in milliseconds into short text rounded up
 * to whole minutes.
 */
package bb.android.text.format;

import android.content.Context;
import android.text.format.Formatter;

public final class BbFormatter {

    public static String formatShortElapsedTimeRoundingUpToMinutes(Context context, long millis) {
        return Formatter.formatShortElapsedTimeRoundingUpToMinutes(context, millis);
    }

}
