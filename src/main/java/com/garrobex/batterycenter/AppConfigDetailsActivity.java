/*
 * Acts as the details fragment's callback: when the fragment reports that the config could not be
 * loaded or was removed, the screen finishes. When the fragment asks to launch the app, it starts
 * it in the right user profile. The fragment gets the launching intent's extras unchanged, so the
 * package name and user serial number reach it without parsing here.
 */
package com.garrobex.batterycenter;

import android.content.Context;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.os.Bundle;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.util.List;

/**
 * Hosts the AppConfigDetailsFragment of the package and user given in the launching intent.
 */
public class AppConfigDetailsActivity extends AppCompatActivity
        implements AppConfigDetailsFragment.Callback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommendation_details);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() is non-null here only because setSupportActionBar has just
        // installed the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager restores the fragment by itself, so adding it again
        // would stack a second copy over the first.
        if (savedInstanceState == null) {
            final Fragment fragment = new AppConfigDetailsFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up acts like Back, so it returns to whichever screen opened the details rather than to a
        // fixed parent.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLoadAppConfigFailed() {
        finish();
    }

    @Override
    public void onAppConfigRemoved() {
        finish();
    }

    /**
     * Starts the app's launcher activity for the user with the given serial number.
     */
    @Override
    public void onLaunchApp(String packageName, long userId) {
        // The id carried through the extras is a user serial number, as AppPickerActivity returns,
        // so it is turned back into a UserHandle here.
        final UserHandle user = ((UserManager) getSystemService(Context.USER_SERVICE))
                .getUserForSerialNumber(userId);
        // The app's own profile can use the package manager's launch intent; any other profile
        // needs LauncherApps to start the activity as that user.
        if (Process.myUserHandle().equals(user)) {
            startActivity(getPackageManager().getLaunchIntentForPackage(packageName));
        } else {
            final LauncherApps launcherApps =
                    (LauncherApps) getSystemService(Context.LAUNCHER_APPS_SERVICE);
            final List<LauncherActivityInfo> activities =
                    launcherApps.getActivityList(packageName, user);
            // A package with no launcher activity in that profile starts nothing; with several,
            // the first listed is used.
            if (!activities.isEmpty()) {
                launcherApps.startMainActivity(activities.get(0).getComponentName(), user,
                        null, null);
            }
        }
    }
}
