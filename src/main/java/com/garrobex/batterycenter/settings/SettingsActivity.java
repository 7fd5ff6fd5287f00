/*
 * Places SettingsFragment as the whole content of the screen under the action bar.
 */
package com.garrobex.batterycenter.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows the application settings, with Up to the main screen.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This needs a theme that provides an action bar, since getSupportActionBar() would
        // otherwise return null.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // On recreation the restored fragment is kept; replacing only on first creation avoids a
        // second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
