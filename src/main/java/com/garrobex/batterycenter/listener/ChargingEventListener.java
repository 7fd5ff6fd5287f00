package com.garrobex.batterycenter.listener;

import com.garrobex.batterycenter.model.ChargingEvent;

/**
 * The event's type is CHARGER_CONNECTED or CHARGER_DISCONNECTED.
 */
public interface ChargingEventListener {
    /**
     * Called when the charger is connected or disconnected.
     *
     * @param event the charging event
     */
    public void onChargingEvent(ChargingEvent event);
}
