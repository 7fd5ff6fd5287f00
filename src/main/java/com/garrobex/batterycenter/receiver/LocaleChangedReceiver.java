/*
 * Closes the screen that registered it on any received broadcast, so the context passed in must be
 * an Activity.
 */
package com.garrobex.batterycenter.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocaleChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ((Activity) context).finish();

    }

}
