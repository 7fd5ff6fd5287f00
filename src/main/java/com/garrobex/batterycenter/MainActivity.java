/*
 * Drives the home screen: it shows the live battery level and the estimated times, and forwards
 * taps on recommendations to the matching screen. On creation it wires up the toolbar, registers a
 * locale-change receiver, starts the monitoring service, syncs app restrictions and sets up
 * telemetry with the package version. While visible it listens for the app's own battery-status
 * broadcast. On resume it redraws from the last broadcast that BatteryCenterApplication kept, so
 * every update arrives as an Intent that updateBatteryStatus decodes into the icon, the level text
 * and one of four time strings.
 */
package com.garrobex.batterycenter;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bb.android.text.format.BbFormatter;

import com.garrobex.batterycenter.receiver.LocaleChangedReceiver;
import com.garrobex.batterycenter.settings.SettingsActivity;

/**
 * Main activity for the application.  This activity presents the current battery status and a list
 * of recommendations.
 *
 * Status monitoring is started in this activity and passed off to a background service.
 *
 */
public class MainActivity extends AppCompatActivity implements RecommendationListFragment.Callback {
    /**
     * Log tag for this activity's debug and error messages.
     */
    private static final String TAG = "MainActivity";



    /**
     * Registered in onCreate and unregistered in onDestroy, so it stays live for the activity's
     * whole lifetime, including while stopped.
     */
    private LocaleChangedReceiver mLocaleChangedReceiver;

    /**
     * Broadcast receiver to receive battery status.
     */
    private BroadcastReceiver mBatteryStatusEventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Each broadcast carries the full status as extras, so the screen is redrawn straight
            // from the Intent with no other state.
            updateBatteryStatus(intent);
        }
    };


    @Override
    protected void onStart() {
        super.onStart();

        // Registering here and unregistering in onStop keeps updates flowing only while the screen
        // is visible; broadcasts sent while it is stopped are covered by the redraw in onResume.
        registerReceiver(mBatteryStatusEventReceiver, new IntentFilter("com.garrobex.batterycenter.BATTERY_STATUS_CHANGED"));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Must stay paired with the registration in onStart, because unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        unregisterReceiver(mBatteryStatusEventReceiver);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Catches up on any status missed while stopped; updateBatteryStatus ignores a null
        // Intent, so nothing is drawn if no status has been broadcast yet.
        updateBatteryStatus(BatteryCenterApplication.getLastBroadcastBatteryStatus());
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Fallback version that is passed to telemetry when the package lookup below fails.
        String versionName="0.0";

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Listen for locale changes
        mLocaleChangedReceiver = new LocaleChangedReceiver();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        // Registered before any early exit from onCreate, so that the unregister call in onDestroy
        // always has a matching registration.
        registerReceiver(mLocaleChangedReceiver, intentFilter);

        Utils.startBatteryCenterMonitoringService(this);

        AutoRunAppsUtils.syncAppRestricted(getApplicationContext());



        try {
            PackageInfo pinfo =
                    getPackageManager().getPackageInfo(getPackageName(), 0);
            // Flag 0 asks for no extra package details; only versionName is needed.
            versionName = pinfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "Failed to lookup package info.");
        }

        TelemetryManager.init(getApplication(), versionName);

        // The saved state is null only on a fresh start, not when the activity is recreated after
        // a configuration change, so the launch event is sent once per real launch.
        if (savedInstanceState == null) {
            TelemetryManager.sendEvent(TelemetryManager.TelemetryEvent.APPLICATION_LAUNCHED,
                    null, null);
        }

        View battery_indicator = findViewById(R.id.list_item_battery_indicator);

        battery_indicator.setClickable(true);
        battery_indicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Opens the system's battery usage screen; some devices have no activity for
                    // this action, hence the catch.
                    startActivity(new Intent(Intent.ACTION_POWER_USAGE_SUMMARY));
                } catch (ActivityNotFoundException ex) {
                    Log.e(TAG, "Failed to launch Power Usage Summary activity.");
                }
            }
        });

    }


    @Override
    protected void onDestroy() {
        unregisterReceiver(mLocaleChangedReceiver);
        super.onDestroy();
    }


    /**
     * react to list item being selected by starting the app configuration list activity, the app memory
     * activity, the autostart list activity or the recommendation details activity, as appropriate
     * @param id recommendation type
     */
    @Override
    public void onRecommendationSelected(final int id) {
        // The three list-type recommendations each get their own screen; every other type opens
        // the generic details screen, with the type passed as an extra.
        if (id == RecommendationUtils.RECOMMENDATION_TYPE_PACKAGE_CONFIG_LIST) {
            startActivity(new Intent(this, AppConfigListActivity.class));
        }else if (id == RecommendationUtils.RECOMMENDATION_TYPE_MEMORY) {
            startActivity(new Intent(this, AppMemoryActivity.class));
        }else if (id == RecommendationUtils.RECOMMENDATION_TYPE_AUTO_RUN_APPS){
            startActivity(new Intent(this,AutoStartlistActivity.class));
        }
        else {
            startActivity(new Intent(this, RecommendationDetailsActivity.class).putExtra(NonlocalizedStrings.EXTRA_RECOMMENDATION_TYPE, id));
        }
    }


    /**
     * Inflate the menu; this adds items to the action bar if it is present.
     *
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Returning true makes the inflated menu appear.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean status;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_item_help:

                final Intent helpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.help_url)));
                // resolveActivity returns null when no installed app can open the help URL, so a
                // toast is shown instead of letting startActivity throw.
                if (helpIntent.resolveActivity(getPackageManager()) != null)
                {
                    startActivity(helpIntent);
                }
                else
                {
                    Toast.makeText(this, getResources().getString(R.string.handle_web_browser_not_install), Toast.LENGTH_LONG).show();
                }
                status = true;
                break;

            case R.id.menu_item_preferences:
                startActivity(new Intent(this, SettingsActivity.class));

                status = true;
                break;
            default:
                // Any item not handled here is passed to the superclass, which handles items such
                // as Home/Up.
                status = super.onOptionsItemSelected(item);
                break;
        }

        return status;
    }

    private void updateBatteryStatus(Intent intent) {
        if (intent != null){
            // The fallbacks treat a missing extra as not charging, 100 percent, and -1 (unknown)
            // for each time value; the branches below test those -1 values.
            final boolean isCharging = intent.getBooleanExtra("battery_status_charging",false);
            final int level = intent.getIntExtra("battery_status_level", 100);
            final long time_remaining  = intent.getLongExtra("battery_status_time_remaining", -1);
            final long time_to_nextcharge  = intent.getLongExtra("battery_status_time_to_nextcharge", -1);
            final long time_to_threshold  = intent.getLongExtra("battery_status_time_to_threshold", -1);

            final ImageView ivBatteryLevel = (ImageView)findViewById(R.id.battery_icon);

            // The level is given to the icon drawable as its image level, so the drawable chooses
            // the picture for that level.
            ivBatteryLevel.setImageLevel(level);

            final TextView tvBatteryLevel = (TextView)findViewById(R.id.battery_level);

            // Integer.toString(level) is passed because the level text resource takes the level as
            // a string argument.
            tvBatteryLevel.setText(getResources().getString(R.string.battery_indicator_level, Integer.toString(level)));

            final TextView tvBatterStatus = (TextView)findViewById(R.id.time_remaining);

            /*
             * Based on device charging status, threshold setting and computed time remaining to various stages,
             * construct different string to show to the user.
             */

            if (time_remaining <= 0){
                /* no time information, do not show time related information */
                tvBatterStatus.setVisibility(View.GONE);
            }else {

                // Example: not charging, time_remaining 5000, time_to_threshold -1 gives the plain
                // remaining-on-battery text. With time_to_threshold 2000 and time_to_nextcharge -1
                // it gives the text with remaining time, the reminder level and the time to
                // threshold. Only when all three times are at least 0 is the full four-part text
                // used.
                if (isCharging) {
                    tvBatterStatus.setText(getResources().getString(R.string.battery_indicator_remaining_charging_time,
                            BbFormatter.formatShortElapsedTimeRoundingUpToMinutes(this, time_remaining)));
                } else if (time_to_threshold < 0) {
                    /* device is discharging, no time to threshold known */
                    tvBatterStatus.setText(getResources()
                            .getString(R.string.battery_indicator_remaining_time_on_battery,
                                    BbFormatter.formatShortElapsedTimeRoundingUpToMinutes(this, time_remaining)));
                } else if (time_to_nextcharge < 0) {
                    /* device is discharging, time to threshold known, but unknown time to next charge */
                    tvBatterStatus.setText(getResources().getString(R.string.battery_indicator_status_unknown,
                            BbFormatter.formatShortElapsedTimeRoundingUpToMinutes(this, time_remaining)
                            , BatteryCenterApplication.getRemindBatteryChargingLevel()
                            , BbFormatter.formatShortElapsedTimeRoundingUpToMinutes(this, time_to_threshold)));

                } else {
                    /* device is discharging, time to threshold and time to next charge known */
                    tvBatterStatus.setText(getResources().getString(R.string.battery_indicator_status,
                            BbFormatter.formatShortElapsedTimeRoundingUpToMinutes(this, time_remaining)
                            , BatteryCenterApplication.getRemindBatteryChargingLevel()
                            , BbFormatter.formatShortElapsedTimeRoundingUpToMinutes(this, time_to_threshold)
                            , BbFormatter.formatShortElapsedTimeRoundingUpToMinutes(this, time_to_nextcharge)));

                }
                // The view must be shown again here, because an earlier update with no time data
                // may have hidden it.
                tvBatterStatus.setVisibility(View.VISIBLE);
            }
        }
    }

}
