package com.garrobex.batterycenter.listener;

import com.garrobex.batterycenter.model.BatteryLevelEvent;

/**
 * Only the current event is passed; no earlier event comes with it.
 */
public interface BatteryLevelEventListener {
    /**
     * Called with the current battery event.
     *
     * @param event the battery event
     */
    public void onBatteryLevelEvent(BatteryLevelEvent event);
}
