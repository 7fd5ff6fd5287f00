package com.garrobex.batterycenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.UserHandle;
import android.os.UserManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.garrobex.batterycenter.database.DatabaseHelper;
import com.garrobex.batterycenter.model.AppConfig;

/**
 * An activity representing a list of AppConfigs. Selecting an item leads to a
 * {@link AppConfigDetailsActivity} representing item details.
 * <p/>
 * The list of items is an {@link AppConfigListFragment}.
 */
public class AppConfigListActivity extends AppCompatActivity
        implements AppConfigListFragment.Callback {

    private static final int PICK_APPLICATION_REQUEST = 1;
    public static final String TAG = "AppConfigListActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_config_list);
        Intent intent = getIntent();
        // When started with a package name extra, this opens that app's configuration and clears
        // its recommendations. It does so before the list UI is set up, so going back from the
        // details screen lands on this list.
        if(intent.getStringExtra("notification_configure_package_name") != null) {
            String packageName = intent.getStringExtra("notification_configure_package_name");
            PackageManager pm = getPackageManager();
            UserManager userManager =(UserManager) getApplicationContext().getSystemService(Context.USER_SERVICE);
            try {
                // Any exception from this block is only logged, including a NameNotFoundException
                // for a package that isn't installed. The list still opens.
                int uid = pm.getPackageUid(packageName, 0);
                UserHandle userHandle = UserHandle.getUserHandleForUid(uid);
                // The user id passed around is the user serial number, not the user handle's id.
                // Every lookup keyed by package and user expects this serial.
                long userId = userManager.getSerialNumberForUser(userHandle);
                onAppConfigurationSelected(packageName, userId);
                deleteRecommendation(packageName, userId);
            } catch(Exception e) {
                Log.e(TAG, "Uid for the " + packageName + " cannot be found");
            }
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAddAppSelected();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home/up behaves like back. Every other menu item goes to the superclass.
        boolean retVal = true;

        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    /**
     * Invoked from the floating action button to pick
     * an app to link with a battery usage level
     */
    public void onAddAppSelected() {
        Intent intent = new Intent(this, AppPickerActivity.class);
        startActivityForResult(intent, PICK_APPLICATION_REQUEST);
    }

    /**
     * Callback method from {@link AppConfigListFragment.Callback}
     * indicating that the item with the given package name has been selected.
     */
    @Override
    public void onAppConfigurationSelected(String packageName, long userId) {
        // Start the detail activity for the selected item ID.
        Intent intent = new Intent(this, AppConfigDetailsActivity.class);
        intent.putExtra("com.garrobex.batterycenter.EXTRA_PACKAGE_NAME", packageName);
        intent.putExtra("com.garrobex.batterycenter.EXTRA_USER_ID", userId);

        // Opening details always leaves a stored configuration behind. A missing one is created at
        // the default basic level, and APP_CONFIG_ADDED is sent only in that case.
        AppConfig ac = AppConfigUtils.getAppConfig(this, packageName, userId);
        if(ac == null) {
            // No existing configuration
            ac = AppConfigUtils.getAppConfig(this, packageName, userId,
                getResources().getInteger(R.integer.app_config_default_basic_level),
                false);
            TelemetryManager.sendAppEvent(TelemetryManager.TelemetryAppEvent.APP_CONFIG_ADDED,
                    packageName, null, null);
        }
        // This also runs for an existing configuration, writing it back before the details screen
        // opens.
        AppConfigUtils.setAppConfig(this, ac);

        startActivity(intent);
    }

    public void deleteRecommendation(String packageName, long userId) {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getApplicationContext());
        databaseHelper.deleteAppRecommendations(packageName, userId);
    }
    /**
     * Callback method from {@link AppConfigListFragment.Callback}
     * indicating that the recommendation item with the given package name has been selected.
     * Opens the configuration and removes the app's recommendations.
     */
    @Override
    public void onAppRecommendationSelected(String packageName, long userId) {
        // The order matters. The configuration is opened or created first, then the
        // recommendations are removed. The broadcast then makes a running AppConfigListLoader
        // reload, so the recommendation row disappears.
        onAppConfigurationSelected(packageName, userId);
        deleteRecommendation(packageName, userId);
        sendBroadcast(new Intent("com.garrobex.batterycenter.RECOMMENDATIONS_CHANGED"));
        TelemetryManager.sendAppEvent(TelemetryManager.TelemetryAppEvent.APP_RECOMMENDATION_SELECTED,
                packageName, null, null);
    }


    /**
     * This callback is invoked when an activity started with startActivityForResult() returns with a result
     * @param requestCode is the request code that was passed into startActivityForResult
     * @param resultCode is the resultCode set by the AppPickerActivity
     * @param data data contains the extra bundle information
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == PICK_APPLICATION_REQUEST && resultCode == Activity.RESULT_OK) {

            String packageName = data.getStringExtra("com.garrobex.batterycenter.EXTRA_PACKAGE_NAME");
            // A missing user extra falls back to 0.
            long userId = data.getLongExtra("com.garrobex.batterycenter.EXTRA_USER_ID", 0);

            // A picked app always gets a configuration at the default basic level, stored after
            // onAppConfigurationSelected has seen whether the app had one, and before the details
            // screen opens.
            AppConfig ac = AppConfigUtils.getAppConfig(this, packageName, userId,
                getResources().getInteger(R.integer.app_config_default_basic_level),
                false);
            onAppConfigurationSelected(packageName, userId);
            AppConfigUtils.setAppConfig(this, ac);
        }
    }
}
