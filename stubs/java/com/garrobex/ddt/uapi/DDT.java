// Stand-in for the maker's telemetry client. See README.md, "Stand-ins".
package com.garrobex.ddt.uapi;

import android.content.Context;

/**
 * Stand-in for the maker's telemetry client: init must run before events can be built.
 */
public final class DDT {

    private static Context sContext;

    private DDT() {
    }

    public static synchronized void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static synchronized boolean isInitialized() {
        return sContext != null;
    }
}
