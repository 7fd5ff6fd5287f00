/*
 * Builds the settings screen from the settings XML and wires click behaviour onto three of its
 * entries. The EULA entry opens a web page when some app can handle it and shows a toast
 * otherwise. The open-source entry starts LicenseActivity. The memory drain switch is shown only
 * when Utils.isMemoryActivityAllowed passes; it then mirrors and stores the flag held in
 * BatteryCenterApplication. The XML must be loaded before any findPreference call, because lookups
 * search the inflated hierarchy.
 */
package com.garrobex.batterycenter.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.widget.Toast;

import com.garrobex.batterycenter.BatteryCenterApplication;
import com.garrobex.batterycenter.LicenseActivity;
import com.garrobex.batterycenter.R;
import com.garrobex.batterycenter.Utils;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * These strings must equal keys declared in the settings XML: findPreference returns null for
     * an unknown key, and the listener setup below would then throw.
     */
    private static final CharSequence KEY_NOTIFY_MEMORY_DRAIN = "notify_memory_drain";
    private static final CharSequence KEY_EULA = "eula_terms";
    private static final CharSequence KEY_OPEN_SOURCE = "open_source";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the Preferences from the XML file
        addPreferencesFromResource(R.xml.settings);


        Preference eulaTerm = findPreference(KEY_EULA);
        eulaTerm.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String url = "https://vendor.example/en/legal/android-eula.html";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                Context context = getContext();
                // resolveActivity returns null when no installed activity handles the VIEW intent;
                // calling startActivity in that case would throw ActivityNotFoundException, so the
                // toast is shown instead.
                if (i.resolveActivity(context.getPackageManager()) != null) {
                    startActivity(i);
                }else {
                    Toast.makeText(context, context.getResources().getString(R.string.handle_web_browser_not_install), Toast.LENGTH_LONG).show();
                }

                // Returning true reports the click as handled.
                return true;
            }
        });

        Preference openSource = findPreference(KEY_OPEN_SOURCE);
        openSource.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(getActivity(), LicenseActivity.class));
                return true;
            }
        });

        // Add a click listener to the memory alert button to store the state...
        SwitchPreferenceCompat memoryNotificationSwitch = (SwitchPreferenceCompat) findPreference(KEY_NOTIFY_MEMORY_DRAIN);
        // When allowed, the switch is loaded from the stored flag before it is made visible, so it
        // never shows a stale state.
        if (Utils.isMemoryActivityAllowed(getContext())) {
            boolean memoryEnabled = BatteryCenterApplication.getNotifyMemoryDrainEnabled();
            memoryNotificationSwitch.setChecked(memoryEnabled);
            memoryNotificationSwitch.setVisible(true);
            memoryNotificationSwitch.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The switch toggles itself before this listener runs, so isChecked already
                    // holds the new value to store.
                    boolean memoryEnabled = ((SwitchPreferenceCompat)preference).isChecked();
                    BatteryCenterApplication.setNotifyMemoryDrainEnabled(memoryEnabled);
                    return true;
                }
            });
        } else {
            // When the check fails, the switch stays hidden and gets no listener, and the stored
            // flag is left as it was.
            memoryNotificationSwitch.setVisible(false);
        }
    }
}
