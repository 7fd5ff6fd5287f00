/*
 * Binds a switch-with-seek-bar settings control to the battery charging reminder: the enabled flag
 * and the reminder level are read from and written to BatteryCenterApplication's static accessors.
 * Unlike the drain control, it takes its seek bar maximum from an integer resource and stores the
 * level only when it changes.
 */
package com.garrobex.batterycenter.settings;

import android.content.Context;
import android.util.AttributeSet;

import com.garrobex.batterycenter.BatteryCenterApplication;
import com.garrobex.batterycenter.R;

/**
 * SwitchWithSeekBar bound to the battery charging reminder settings.
 */
public class PrefChargeReminder extends SwitchWithSeekBar {

    /**
     * The shorter constructors chain into the four-argument one, so the resource maximum is
     * applied however the view is inflated.
     */
    public PrefChargeReminder(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PrefChargeReminder(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public PrefChargeReminder(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // The seek bar's upper limit comes from resources.
        setProgressMax(context.getResources().getInteger(R.integer.remind_battery_charging_level_max));
    }

    @Override
    protected boolean getToggleEnabled() {
        return BatteryCenterApplication.getRemindBatteryChargingEnabled();
    }

    @Override
    protected void setToggleEnabled(boolean enabled) {
        BatteryCenterApplication.setRemindBatteryChargingEnabled(enabled);
    }

    @Override
    protected int getSeekBarValue() {
        return BatteryCenterApplication.getRemindBatteryChargingLevel();
    }

    @Override
    protected void setSeekBarValue(int value) {
        // Reads the stored level first and writes only on a difference, so repeated calls with the
        // same value do not rewrite the setting.
        if (value != getSeekBarValue()) {
            BatteryCenterApplication.setRemindBatteryChargingLevel(value);
        }
    }
}
