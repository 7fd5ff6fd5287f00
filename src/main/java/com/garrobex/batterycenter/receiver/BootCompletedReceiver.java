package com.garrobex.batterycenter.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garrobex.batterycenter.Utils;

public class BootCompletedReceiver extends BroadcastReceiver {

    /**
     * Starts the monitoring service with the device, so monitoring runs before the app is opened.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.startBatteryCenterMonitoringService(context);

    }

}
