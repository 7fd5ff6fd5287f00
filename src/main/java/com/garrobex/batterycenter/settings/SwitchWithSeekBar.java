/*
 * Rows are bound in onBindViewHolder on each rebind, so any row view may be recycled from an
 * earlier bind. Listeners are cleared before values are pushed into the views, which keeps those
 * updates from being written back to the subclass. setProgressMax changes the range and asks for a
 * rebind, which applies it.
 */
package com.garrobex.batterycenter.settings;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garrobex.batterycenter.R;

/**
 * A preference row with a switch and a seek bar. Subclasses keep the state: the switch shows
 * getToggleEnabled() and enables the seek bar, the seek bar shows getSeekBarValue() and hands the
 * level to setSeekBarValue when the user lets go.
 */
public abstract class SwitchWithSeekBar extends Preference {

    /**
     * The seek bar runs from 0 to this value, 100 unless setProgressMax changes it.
     */
    private int mProgressMax = 100;

    public SwitchWithSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchWithSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SwitchWithSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // The layout must contain the toggle, seekbar and value views that onBindViewHolder casts.
        setLayoutResource(R.layout.preference_switch_seekbar);
    }

    protected abstract boolean getToggleEnabled();

    protected abstract void setToggleEnabled(boolean enabled);

    protected abstract int getSeekBarValue();

    protected abstract void setSeekBarValue(int value);

    public void setProgressMax(int max) {
        mProgressMax = max;
        // notifyChanged makes the list rebind this row, which is where setMax applies the new
        // value.
        notifyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        final SwitchCompat toggle = (SwitchCompat) holder.findViewById(R.id.toggle);
        final SeekBar seekBar = (SeekBar) holder.findViewById(R.id.seekbar);
        final TextView value = (TextView) holder.findViewById(R.id.value);

        // A recycled view may still hold a listener from the last bind; without clearing it,
        // setChecked below would call setToggleEnabled with a stored value.
        toggle.setOnCheckedChangeListener(null);
        toggle.setChecked(getToggleEnabled());
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setMax(mProgressMax);
        // setMax comes first so the progress is set against the new range.
        seekBar.setProgress(getSeekBarValue());
        // The seek bar is usable only while the switch is on.
        seekBar.setEnabled(toggle.isChecked());
        // The label reads the bar's own progress, which the seek bar keeps within 0..max, so a
        // value of 150 with max 100 shows 100.
        value.setText(getContext().getString(R.string.battery_indicator_level,
                Integer.toString(seekBar.getProgress())));

        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch state is handed to the subclass at once, and the seek bar follows it.
                setToggleEnabled(isChecked);
                seekBar.setEnabled(isChecked);
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // The label follows the finger while dragging, but nothing is stored until the
                // touch ends.
                value.setText(getContext().getString(R.string.battery_indicator_level,
                        Integer.toString(progress)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // Only the level at release is handed to setSeekBarValue, so the intermediate
                // positions of a drag are never stored.
                setSeekBarValue(bar.getProgress());
            }
        });
    }
}
