/*
 * Shows and edits the battery configuration of one app for one user, where the package name and
 * user id come from the fragment arguments. onViewCreated loads the stored config, or creates one
 * at the default basic level, and fills the icon, title, level tabs, switches and three spinners
 * from it. Each later user change goes through saveAppConfig, which reads the current widget state
 * back into mConfig and stores it through AppConfigUtils.setAppConfig. Initial widget states are
 * set before their listeners are attached, or are set silently, so that loading does not save or
 * send telemetry. Launch, remove and load failure are reported to the hosting activity only if it
 * implements Callback.
 */
package com.garrobex.batterycenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garrobex.batterycenter.model.AppConfig;

public class AppConfigDetailsFragment extends Fragment {

    private final static String TAG = "PackageConfigDetails";
    /**
     * This is the first entry of the resolution spinner. Choosing any other entry for an app that
     * is not a game triggers the resolution warning.
     */
    private final static int DEFAULT_POSITION = 0;
    private final static float ALPHA_ENABLED = 1.0f;
    /**
     * This alpha dims both settings containers while the app config is switched off.
     */
    private final static float ALPHA_DISABLED = 0.26f;
    /**
     * This flag lives in the "preferences" SharedPreferences file; once it is set to true, the
     * resolution warning is never shown again.
     */
    private final static String PREFERENCE_KEY_RESOLUTION_WARNING = "suppress_resolution_warning";

    /**
     * In basic mode this is replaced by the object AppConfigUtils returns; in advanced mode its
     * modifier fields are changed in place.
     */
    private AppConfig mConfig;
    private String mLabel;
    private Drawable mIcon;
    private TabLayout mBasicLevelSelector;
    private Button mLaunchButton;
    private Button mRemoveButton;
    private SwitchCompat mEnabledSwitch;
    private SwitchCompat mAdvancedSwitch;
    private View mAdvancedSwitchParent;
    /**
     * These three arrays run parallel to the entries of their spinners, so spinner position i
     * selects value i; saveAppConfig relies on the lengths and order matching.
     */
    private int[] mFrameRateModifierValues;
    private float[] mResolutionModifierValues;
    private float[] mBrightnessModifierValues;
    private Spinner mFrameRateSpinner;
    private Spinner mResolutionSpinner;
    private Spinner mBrightnessSpinner;
    /**
     * This array is indexed by basic level, which is the same number as the tab position.
     */
    private String[] mDescriptionsArray;
    private TextView mModeDescription;
    private ViewGroup mAdvancedContainer;
    private ViewGroup mBasicContainer;

    /**
     * The hosting activity may implement this interface; every call site checks instanceof first,
     * so an activity that does not implement it gets no notifications.
     */
    public interface Callback {
        void onLoadAppConfigFailed();
        void onAppConfigRemoved();
        void onLaunchApp(String packageName, long userId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with attachToRoot set to false because the fragment manager adds
        // the returned view to the container itself.
        return inflater.inflate(R.layout.fragment_app_config_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Resources r = getResources();
        mFrameRateModifierValues = r.getIntArray(R.array.frame_rate_values_array);

        // The brightness values are floats, so they are read through a TypedArray; any entry that
        // has no value falls back to 1.0f.
        TypedArray brightnessArray = r.obtainTypedArray(R.array.brightness_values_array);

        mBrightnessModifierValues = new float[brightnessArray.length()];
        for (int i = brightnessArray.length() - 1; i >= 0; --i) {
            mBrightnessModifierValues[i] = brightnessArray.getFloat(i, 1.0f);
        }
        // The TypedArray must be recycled once the values have been copied out, and it must not be
        // read after this point.
        brightnessArray.recycle();

        final String packageName = getPackageName();
        final long userId = getUserId();

        // Whether the app is on the resolution blacklist changes which modifiers are offered. The
        // result supplies both the resolution spinner values and its entry labels.
        mResolutionModifierValues = AppConfigUtils.getSupportedResolutionModifiers(this.getContext(),
                                          Utils.isAppResolutionBlacklisted(this.getContext(), packageName));
        // If no config is stored yet, a new one is built at the default basic level and an
        // APP_CONFIG_ADDED event is sent, even if that second lookup also returns null.
        mConfig = AppConfigUtils.getAppConfig(this.getContext(), packageName, userId);
        if (mConfig == null) {
            mConfig = AppConfigUtils.getAppConfig(this.getContext(), packageName, userId,
                    r.getInteger(R.integer.app_config_default_basic_level), false);
            TelemetryManager.sendAppEvent(TelemetryManager.TelemetryAppEvent.APP_CONFIG_ADDED, packageName,
                    null, null);
        }

        final Pair<Drawable, String> appInfo;

        // A null config and missing app info both end in loadAppConfigFailed. In that case the
        // rest of the UI is not built and the view fields stay null.
        if (mConfig == null) {
            appInfo = null;
        } else {
            appInfo = Utils.getAppInfo(this.getContext(), mConfig.packageName, mConfig.userId);
        }

        if (appInfo == null) {
            Log.e(TAG, "failed to load package config for package: " + packageName + " userId: " + userId);
            loadAppConfigFailed();
        } else {
            final ImageView icon = (ImageView) view.findViewById(R.id.icon);

            mIcon = appInfo.first;
            icon.setImageDrawable(mIcon);

            final TextView title = (TextView) view.findViewById(R.id.title);

            mLabel = appInfo.second;
            title.setText(mLabel);

            mLaunchButton = (Button) view.findViewById(R.id.launch_button);
            mLaunchButton.setOnClickListener(mOnClickListener);

            Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
            // Apps without a launch intent get a disabled launch button, so onLaunchApp is never
            // requested for them.
            if(intent == null){
                mLaunchButton.setEnabled(false);
            }

            mRemoveButton = (Button) view.findViewById(R.id.remove_button);
            mRemoveButton.setOnClickListener(mOnClickListener);

            mModeDescription = (TextView) view.findViewById(R.id.mode_description);

            // The initial position is the index of the stored modifier within the matching value
            // array.
            mBrightnessSpinner = initializeSpinner(R.id.brightness_spinner,
                    R.string.brightness_spinner_label, R.array.brightness_spinner_array,
                    R.drawable.ic_brightness,
                    Utils.indexOfFloat(mBrightnessModifierValues, mConfig.brightnessModifier),
                    mSpinnerListener, R.id.brightness_spinner_id,
                    R.id.brightness_spinner_label, R.id.brightness_spinner_icon);
            // Unlike the other two spinners, the resolution entries are built at runtime from the
            // display size, and selecting one uses a listener that can also show a warning.
            mResolutionSpinner = initializeSpinner(R.id.resolution_spinner,
                    R.string.resolution_spinner_label,
                    this.getResolutionEntries(mResolutionModifierValues),
                    R.drawable.ic_resolution,
                    Utils.indexOfFloat(mResolutionModifierValues, mConfig.resolutionModifier),
                    mResolutionSpinnerListener, R.id.resolution_spinner_id,
                    R.id.resolution_spinner_label, R.id.resolution_spinner_icon);
            mFrameRateSpinner = initializeSpinner(R.id.frame_rate_spinner,
                    R.string.frame_rate_spinner_label, R.array.frame_rate_spinner_array,
                    R.drawable.ic_fps,
                    Utils.indexOfInt(mFrameRateModifierValues, mConfig.framerateModifier),
                    mSpinnerListener, R.id.framerate_spinner_id, R.id.framerate_spinner_label,
                    R.id.framerate_spinner_icon);

            mAdvancedContainer = (ViewGroup) view.findViewById(R.id.advanced_settings_container);
            mBasicContainer = (ViewGroup) view.findViewById(R.id.basic_settings_container);

            mAdvancedSwitch = (SwitchCompat) view.findViewById(R.id.advanced_settings_switch);
            mAdvancedSwitch.setClickable(false); // Don't double toggle when using onClickListener
            // The whole row around the switch handles clicks instead of the switch itself.
            mAdvancedSwitchParent = view.findViewById(R.id.advanced_switch_parent);

            mAdvancedSwitch.setChecked(mConfig.advancedMode);
            mAdvancedSwitchParent.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // The switch is disabled while the config is off (see onEnabledChanged), so
                    // clicks on the row are ignored then.
                    if (mAdvancedSwitch.isEnabled()) {
                        mAdvancedSwitch.toggle();
                        // The switch is toggled first so that onAdvancedChanged and saveAppConfig
                        // both read the new checked state.
                        AppConfigDetailsFragment.this.onAdvancedChanged(mAdvancedSwitch.isChecked());
                        AppConfigDetailsFragment.this.saveAppConfig();
                        if (mAdvancedSwitch.isChecked()){
                            TelemetryManager.sendAppEvent(TelemetryManager.TelemetryAppEvent.APP_ADV_CONFIG_ON,
                                    mConfig.packageName, null, null);
                        } else {
                            TelemetryManager.sendAppEvent(TelemetryManager.TelemetryAppEvent.APP_ADV_CONFIG_OFF,
                                    mConfig.packageName, null, null);
                        }
                    }
                }
            });

            mEnabledSwitch = (SwitchCompat) view.findViewById(R.id.enabled_switch);
            // The stored state is set before the listener is attached, so restoring it does not
            // save or send telemetry.
            mEnabledSwitch.setChecked(mConfig.enabled);
            mEnabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppConfigDetailsFragment.this.onEnabledChanged(isChecked);
                    AppConfigDetailsFragment.this.saveAppConfig();
                    if (isChecked == true){
                        TelemetryManager.sendAppEvent(TelemetryManager.TelemetryAppEvent.APP_CONFIG_ON,
                                mConfig.packageName, null, null);
                    } else {
                        TelemetryManager.sendAppEvent(TelemetryManager.TelemetryAppEvent.APP_CONFIG_OFF,
                                mConfig.packageName, null, null);
                    }
                }
            });

            final TypedArray iconsArray =
                    r.obtainTypedArray(R.array.basic_level_selector_icons_array);
            final String[] labelsArray =
                    r.getStringArray(R.array.basic_level_selector_labels_array);
            mDescriptionsArray = r.getStringArray(R.array.mode_description_array);
            mBasicLevelSelector = (TabLayout) view.findViewById(R.id.basic_level_selector);
            // There is one tab per icon, and labelsArray is indexed the same way, so it must have
            // at least as many entries as the icon array. The tab whose index equals the stored
            // basic level starts selected.
            for (int i = 0; i < iconsArray.length(); i++) {
                final TabLayout.Tab tab = populateTab(mBasicLevelSelector,
                        iconsArray.getDrawable(i),
                        labelsArray[i]);
                mBasicLevelSelector.addTab(tab);
                if (mConfig.basicLevel == i) {
                    tab.select();
                }
            }

            // This requires the stored basic level to be a valid index into the description array.
            mModeDescription.setText(mDescriptionsArray[mConfig.basicLevel]);
            // The tab listener is attached only after the initial tab is selected, so loading does
            // not trigger a save or telemetry.
            mBasicLevelSelector.addOnTabSelectedListener(mBasicLevelSelectorListener);
            // The drawables have already been handed to the tabs, so the array can be recycled.
            iconsArray.recycle();

            // Applies visibility and enabled state from the loaded config, because the listeners
            // were not yet attached when the widgets were set.
            onAdvancedChanged(mConfig.advancedMode);
            onEnabledChanged(mConfig.enabled);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The toolbar's up button behaves the same as the back button.
            case android.R.id.home:
                getActivity().onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private TabLayout.Tab populateTab(final TabLayout levelSelector, final Drawable icon,
            String text) {
        // Each tab uses the tab_layout custom view; its R.id.icon image shows the level icon, and
        // the text is set on the tab.
        final TabLayout.Tab tab = levelSelector.newTab().setCustomView(R.layout.tab_layout);
        tab.setText(text);
        final ImageView iconView = (ImageView) tab.getCustomView().findViewById(R.id.icon);
        iconView.setImageDrawable(icon);
        return tab;
    }

    private CharSequence[] getResolutionEntries(float[] resolutionModifiers) {
        // Null or empty input returns an empty array, which gives a resolution spinner with no
        // entries.
        if (resolutionModifiers != null && resolutionModifiers.length != 0) {
            CharSequence[] result = new CharSequence[resolutionModifiers.length];

            WindowManager windowManager = getActivity().getWindowManager();
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getRealSize(size);
            // Using the shorter and longer sides makes the labels the same in either orientation.
            final int width = Math.min(size.x, size.y);
            final int height = Math.max(size.x, size.y);

            for (int i = 0; i < resolutionModifiers.length; ++i) {
                final float modifier = resolutionModifiers[i];
                // Both sides are scaled by the modifier and rounded to whole pixels; for example,
                // a 1080x1920 display with modifier 0.75 gives 1440 and 810.
                final CharSequence resolution = getString(R.string.resolution_spinner_entry,
                        String.format("%.0f", height * modifier),
                        String.format("%.0f", width * modifier));
                result[i] = resolution;
            }
            return result;
        } else {
            return new CharSequence[0];
        }
    }

    private Spinner initializeSpinner(int rootId, int labelId, int arrayId, int drawableResId,
            int initialValue, AdapterView.OnItemSelectedListener listener, int spinnerId,
            int spinnerLabelId, int spinnerIconId) {
        // Resolves the string-array resource and passes it to the overload below.
        final CharSequence[] array = getResources().getTextArray(arrayId);
        return initializeSpinner(rootId, labelId, array, drawableResId, initialValue, listener,
                spinnerId, spinnerLabelId, spinnerIconId);
    }

    private Spinner initializeSpinner(int rootId, int labelId, CharSequence[] array,
            int drawableResId, int initialValue, AdapterView.OnItemSelectedListener listener,
            int spinnerId, int spinnerLabelId, int spinnerIconId) {
        // getView is used here, so this only works after onCreateView has returned a view, as it
        // has in onViewCreated.
        final LinearLayout root = (LinearLayout) getView().findViewById(rootId);
        final TextView label = (TextView) root.findViewById(spinnerLabelId);
        label.setText(labelId);
        final ImageView icon = (ImageView) root.findViewById(spinnerIconId);
        icon.setImageResource(drawableResId);
        final Spinner spinner = (Spinner) root.findViewById(spinnerId);
        final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(this.getContext(),
                android.R.layout.simple_spinner_item, array);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The listener is attached before the selection is set; setSpinnerSelectionSilent then
        // detaches it while the initial position is applied.
        spinner.setOnItemSelectedListener(listener);
        setSpinnerSelectionSilent(spinner, initialValue);
        return spinner;
    }

    private void onAdvancedChanged(boolean advancedMode) {
        if (advancedMode) {
            mBasicContainer.setVisibility(View.GONE);
            mAdvancedContainer.setVisibility(View.VISIBLE);
        } else {
            // When leaving advanced mode, the advanced container becomes INVISIBLE and so keeps
            // its layout space, while entering advanced mode removes the basic container with
            // GONE.
            mAdvancedContainer.setVisibility(View.INVISIBLE);
            mBasicContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Walks the whole subtree depth-first and enables or disables every descendant; the group
     * passed in is not itself changed.
     */
    private void setChildrenEnabled(ViewGroup viewGroup, boolean enabled) {
        final int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = viewGroup.getChildAt(i);
            child.setEnabled(enabled);
            if (child instanceof ViewGroup) {
                setChildrenEnabled((ViewGroup) child, enabled);
            }
        }
    }

    private void onEnabledChanged(boolean enabled) {
        setChildrenEnabled(mBasicContainer, enabled);
        mBasicContainer.setAlpha(enabled ? ALPHA_ENABLED : ALPHA_DISABLED);
        setChildrenEnabled(mAdvancedContainer, enabled);
        mAdvancedContainer.setAlpha(enabled ? ALPHA_ENABLED : ALPHA_DISABLED);
        // Disabling the advanced switch also turns off the row click handler, because that handler
        // checks isEnabled.
        mAdvancedSwitch.setEnabled(enabled);
    }

    private void saveAppConfig() {
        // The config is rebuilt from the widgets rather than from mConfig, so every widget must
        // already be initialized when a listener calls this.
        final int level = mBasicLevelSelector.getSelectedTabPosition();
        final boolean advanced = mAdvancedSwitch.isChecked();
        final boolean enabled = mEnabledSwitch.isChecked();
        if (!advanced) {
            // In basic mode, AppConfigUtils derives a whole new config from the selected level.
            // The spinners are then moved silently to the values of that preset, so switching to
            // advanced mode starts from them without saving again.
            mConfig = AppConfigUtils.getAppConfig(this.getContext(), mConfig, level);
            setSpinnerSelectionSilent(mResolutionSpinner, Utils.indexOfFloat(mResolutionModifierValues,
                    mConfig.resolutionModifier));
            setSpinnerSelectionSilent(mFrameRateSpinner, Utils.indexOfInt(mFrameRateModifierValues,
                    mConfig.framerateModifier));
            setSpinnerSelectionSilent(mBrightnessSpinner, Utils.indexOfFloat(mBrightnessModifierValues,
                    mConfig.brightnessModifier));
        } else {
            // In advanced mode, each spinner position is used as an index into its parallel value
            // array.
            final float resolutionModifier =
                    mResolutionModifierValues[mResolutionSpinner.getSelectedItemPosition()];
            final int frameRateModifier =
                    mFrameRateModifierValues[mFrameRateSpinner.getSelectedItemPosition()];
            final float brightnessModifier =
                    mBrightnessModifierValues[mBrightnessSpinner.getSelectedItemPosition()];

            mConfig.framerateModifier = frameRateModifier;
            mConfig.resolutionModifier = resolutionModifier;
            mConfig.brightnessModifier = brightnessModifier;
        }
        // The enabled and advanced flags are written last, in both modes, just before the config
        // is stored.
        mConfig.enabled = enabled;
        mConfig.advancedMode = advanced;
        AppConfigUtils.setAppConfig(this.getContext(), mConfig);
    }

    private void removeAppConfig() {
        // The config is deleted first; mConfig is kept afterwards, so the telemetry call below can
        // still read its package name.
        AppConfigUtils.deleteAppConfig(this.getContext(), mConfig);

        final Activity activity = getActivity();
        if (activity instanceof Callback) {
            final Callback callback = (Callback) activity;
            callback.onAppConfigRemoved();
        }

        TelemetryManager.sendAppEvent(TelemetryManager.TelemetryAppEvent.APP_CONFIG_REMOVED,
                mConfig.packageName, null, null);
    }

    private void loadAppConfigFailed() {
        final Activity activity = getActivity();
        if (activity instanceof Callback) {
            final Callback callback = (Callback) activity;
            callback.onLoadAppConfigFailed();
        }
    }

    private void launchAppConfig() {
        final Activity activity = getActivity();
        if (activity instanceof Callback) {
            final Callback callback = (Callback) activity;
            // Passes the package name and user id of the loaded config, not the raw fragment
            // arguments.
            callback.onLaunchApp(mConfig.packageName, mConfig.userId);
        }
    }

    /**
     * Changes the selection without calling the spinner's listener. The listener is removed, the
     * selection is posted to the spinner's message queue, and the listener is put back in a second
     * post. That second post queues behind work started by setSelection, so the change is not
     * reported to the listener.
     */
    private void setSpinnerSelectionSilent(final Spinner spinner, final int selection) {
        // Remove listener
        final AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
        spinner.setOnItemSelectedListener(null);


        // (un)set spinner
        spinner.post(new Runnable() {
            public void run() {

                spinner.setSelection(selection, false);

                // Assign listener back
                spinner.post(new Runnable() {
                    public void run() {
                        spinner.setOnItemSelectedListener(listener);
                    }
                });

            }
        });
    }

    /**
     * Selecting a tab stores the config at the new level, shows that level's description and
     * reports the level label to telemetry. Reselecting or leaving a tab does nothing.
     */
    private TabLayout.OnTabSelectedListener mBasicLevelSelectorListener
            = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            saveAppConfig();
            mModeDescription.setText(
                    mDescriptionsArray[mBasicLevelSelector.getSelectedTabPosition()]);

            //Send new App Config Mode to telemetry
            String[] labelsArray = getResources().getStringArray(R.array.basic_level_selector_labels_array);
            TelemetryManager.sendAppEvent(TelemetryManager.TelemetryAppEvent.APP_CONFIG_MODE_CHANGED,
                        mConfig.packageName, "app_config_mode", labelsArray[mBasicLevelSelector.getSelectedTabPosition()]);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    /**
     * This listener is shared by the brightness and frame rate spinners; any selection there saves
     * the whole config.
     */
    private AdapterView.OnItemSelectedListener mSpinnerListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            saveAppConfig();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private AdapterView.OnItemSelectedListener mResolutionSpinnerListener =
            new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The config is saved before the warning, so the change stays in effect whatever the
            // user answers.
            saveAppConfig();
            if (position != DEFAULT_POSITION && !Utils.isGame(getActivity(), mConfig.packageName)) {
                showResolutionWarning();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // One listener serves both buttons and tells them apart by view identity.
            if (v == mLaunchButton) {
                launchAppConfig();
            } else if (v == mRemoveButton) {
                // Removal happens only after the user confirms; the negative button has no
                // listener, so it just closes the dialog.
                final DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        removeAppConfig();
                    }
                };
                new AlertDialog.Builder(getContext(), R.style.customAlertDialogStyle)
                        .setIcon(mIcon)
                        .setTitle(R.string.remove_title)
                        .setMessage(R.string.remove_message)
                        .setPositiveButton(android.R.string.yes, listener)
                        .setNegativeButton(android.R.string.no, null).show();
            }
        }
    };

    private void showResolutionWarning() {
        SharedPreferences preferences =
                getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // The flag defaults to false, so the warning is shown until the user suppresses it.
        boolean suppressResolutionWarningPreference = preferences.
                getBoolean(PREFERENCE_KEY_RESOLUTION_WARNING, false);
        if (!suppressResolutionWarningPreference) {
            View doNotWarnAgainSection = getActivity().getLayoutInflater().inflate(R.layout.dialog_do_not_show_again, null);
            final CheckBox doNotWarnAgainCheckbox = (CheckBox) doNotWarnAgainSection.findViewById(R.id.checkbox);
            // The warning message is formatted with the app label loaded in onViewCreated.
            final String message = String.format(getString(R.string.resolution_warning_message), mLabel);
            final AlertDialog alertDialog = new AlertDialog.Builder(this.getContext(), R.style.customAlertDialogStyle)
                    .setIcon(getActivity().getDrawable(R.drawable.ic_resolution))
                    .setTitle(R.string.resolution_warning_title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.yes,  new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The flag is saved only when the user confirms with the checkbox
                            // ticked; commit writes it synchronously.
                            if (doNotWarnAgainCheckbox.isChecked()) {
                                SharedPreferences.Editor editor=preferences.edit();
                                editor.putBoolean(PREFERENCE_KEY_RESOLUTION_WARNING,true);
                                editor.commit();
                            }
                        }
                    })
                    .create();
            // The checkbox layout is added after the dialog is created and before it is shown.
            alertDialog.setView(doNotWarnAgainSection);
            alertDialog.show();

        }
    }

    private String getPackageName() {
        // Returns null if the argument is missing.
        return getArguments().getString("com.garrobex.batterycenter.EXTRA_PACKAGE_NAME");
    }

    private long getUserId() {
        // Bundle.getLong returns 0 when the key is absent, so a missing argument means user 0.
        return getArguments().getLong("com.garrobex.batterycenter.EXTRA_USER_ID");
    }
}
