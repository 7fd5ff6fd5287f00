/*
 * Records a charger connection or disconnection with its maximum current and the battery level at
 * that moment; it gets its id and timestamp the same way as BatteryLevelEvent.
 */
package com.garrobex.batterycenter.model;

/**
 * The payload for charging event
 */
public class ChargingEvent extends BatteryLevelEvent {

    public static final int CHARGER_CONNECTED = 0x01;
    public static final int CHARGER_DISCONNECTED = 0x02;

    /**
     * Expected to be one of the two constants above.
     */
    public final int type;
    public final int maxCurrent;

    public ChargingEvent(int type, int maxCurrent, int level) {
        super(level);
        this.type = type;
        this.maxCurrent = maxCurrent;
    }

    public ChargingEvent(long id, long timestamp, int type, int maxCurrent, int batteryLevel) {
        super(id, timestamp, batteryLevel);
        this.type = type;
        this.maxCurrent = maxCurrent;
    }

}
