package com.garrobex.batterycenter.listener;

import com.garrobex.batterycenter.model.BatteryLevelEvent;

/**
 * The listener receives both the previous and the new event, so it can compare levels without
 * keeping its own state.
 */
public interface BatteryLevelChangedEventListener {
    /**
     * Called when the current battery level has changed.
     *
     * @param event the previous battery event
     * @param newEvent the new battery event.
     */
    public void onBatteryLevelChangedEvent(BatteryLevelEvent event, BatteryLevelEvent newEvent);
}
