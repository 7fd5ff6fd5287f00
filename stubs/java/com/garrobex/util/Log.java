// Stand-in for the maker's logger. See README.md, "Stand-ins".
package com.garrobex.util;

/**
 * Stand-in for the maker's logger: hands each message on to android.util.Log.
 */
public final class Log {

    private Log() {
    }

    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }

    public static int w(String tag, String msg) {
        return android.util.Log.w(tag, msg);
    }
}
