package com.garrobex.batterycenter.model;

/**
 * Record to show exact battery level in given time
 */
public class BatteryLevelEvent extends HistoricItem {

    public final int level;

    /**
     * Gets a generated id and the current time from HistoricItem.
     */
    public BatteryLevelEvent(int level) {
        this.level = level;
    }

    public BatteryLevelEvent(long id, long timestamp, int level) {
        super(id, timestamp);
        this.level = level;
    }

}
