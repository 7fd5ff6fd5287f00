/*
 * Shows the details of one recommendation type taken from the launching intent, placing a
 * RecommendationDetailsFragment whose arguments are the bundle from
 * RecommendationUtils.getRecommendationDetails. A receiver is registered in onCreate and removed
 * in onDestroy. It listens for the list-changed broadcast and, like onResume for the live
 * wallpaper type, recomputes the details. The fragment's icon is refreshed only when the
 * recommended level differs from the one stored in its arguments. The fragment's action button
 * comes back through onConfigure, which starts the given intent.
 */
package com.garrobex.batterycenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class RecommendationDetailsActivity extends AppCompatActivity
        implements RecommendationDetailsFragment.Callback {

    /**
     * Live from the end of onCreate until onDestroy, so it also reacts while the activity is
     * paused or stopped.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            onRecommendationListChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommendation_details);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // -1 marks a missing type. In that case no title, telemetry or fragment is set up and the
        // container stays empty, but the receiver is still registered below.
        int type = intent.getIntExtra("com.garrobex.batterycenter.RECOMMENDATION_TYPE", -1);
        if (type != -1) {
            Bundle args = RecommendationUtils.getRecommendationDetails(this, type);
            // A string resource id. -1 means the bundle carries no title, and the toolbar keeps
            // its default.
            int title = args.getInt("com.garrobex.batterycenter.RECOMMENDATION_TITLE", -1);
            if (title != -1) {
                getSupportActionBar().setTitle(getResources().getString(title));
                TelemetryManager.sendEvent(
                        TelemetryManager.TelemetryEvent.RECOMMENDATION_LIST_SELECTED,
                        "recommendation_title", getResources().getString(title));
            }

            FragmentManager fm = getSupportFragmentManager();
            // After a configuration change the fragment manager restores the existing fragment, so
            // adding unconditionally would stack a second copy in the container.
            if (fm.findFragmentById(R.id.content_container) == null) {
                final Fragment fragment = new RecommendationDetailsFragment();
                fragment.setArguments(args);
                fm.beginTransaction().add(R.id.content_container, fragment).commit();
            }
        }

        // Registered even without a valid type, so the unregister in onDestroy always has a
        // matching registration.
        IntentFilter filter = new IntentFilter("com.garrobex.batterycenter.RECOMMENDATION_LIST_CHANGED");
        registerReceiver(mReceiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up arrow acts like Back and finishes this activity instead of starting a new
                // parent.
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onConfigure(Intent intent) {
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        Intent intent = getIntent();
        int type = intent.getIntExtra("com.garrobex.batterycenter.RECOMMENDATION_TYPE", -1);
        // Other types rely on the broadcast receiver alone.
        if (type == RecommendationUtils.RECOMMENDATION_TYPE_LIVE_WALLPAPER) {
            // liveWallpaper icon may have changed
            onRecommendationListChanged();
        }
    }

    /**
     * Used by the receiver and by onResume. It does nothing unless the container holds a details
     * fragment and the intent has a type. If the stored level is 2 and the fresh one is 2, nothing
     * is redrawn. If the fresh one is 0, the arguments are set to 0 and update redraws the icon.
     * Writing it back keeps the next comparison against what is on screen.
     */
    private void onRecommendationListChanged() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentById(R.id.content_container);
        if (f instanceof RecommendationDetailsFragment) {
            RecommendationDetailsFragment fragment = (RecommendationDetailsFragment)f;
            Intent intent = getIntent();
            int type = intent.getIntExtra("com.garrobex.batterycenter.RECOMMENDATION_TYPE", -1);
            if (type != -1) {
                Bundle args =
                    RecommendationUtils.getRecommendationDetails(this, type);
                int recommended =
                        args.getInt("com.garrobex.batterycenter.RECOMMENDATION_RECOMMENDED");
                int currentRecommended = fragment.getArguments().getInt(
                        "com.garrobex.batterycenter.RECOMMENDATION_RECOMMENDED");
                // Only the level and icon are refreshed; description, info and button keep their
                // first values.
                if (recommended != currentRecommended) {
                    fragment.getArguments().putInt(
                            "com.garrobex.batterycenter.RECOMMENDATION_RECOMMENDED", recommended);
                    fragment.update();
                }
            }
        }
    }
}
