/*
 * Binds a switch-with-seek-bar settings control to the battery drain notification setting. The
 * four overrides route the base class's toggle and seek bar hooks to static getters and setters on
 * BatteryCenterApplication, so the control holds no state of its own. Its constructors add nothing
 * and pass straight to the superclass.
 */
package com.garrobex.batterycenter.settings;

import android.content.Context;
import android.util.AttributeSet;

import com.garrobex.batterycenter.BatteryCenterApplication;

/**
 * SwitchWithSeekBar bound to the battery drain notification settings.
 */
public class PrefBatteryDrain extends SwitchWithSeekBar {

    public PrefBatteryDrain(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PrefBatteryDrain(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PrefBatteryDrain(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected boolean getToggleEnabled() {
        return BatteryCenterApplication.getNotifyBatteryDrainEnabled();
    }

    @Override
    protected void setToggleEnabled(boolean enabled) {
        BatteryCenterApplication.setNotifyBatteryDrainEnabled(enabled);
    }

    @Override
    protected int getSeekBarValue() {
        return BatteryCenterApplication.getNotifyBatteryDrainLevel();
    }

    /**
     * Every value passed in is stored, even one equal to the current level. No seek bar maximum is
     * set here, so the superclass default applies.
     */
    @Override
    protected void setSeekBarValue(int value) {
        BatteryCenterApplication.setNotifyBatteryDrainLevel(value);
    }

}
