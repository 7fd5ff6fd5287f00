package com.garrobex.batterycenter;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;

/**
 * Shows the auto-start list and turns on confirmation for restricting apps while it is in use.
 */
public class AutoStartlistActivity extends AppCompatActivity {


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set proper layout resource
        setContentView(R.layout.activity_autostartlist);

        // Set an alternate ActionBar to get the nicer front end
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Calls to the action bar have to go AFTER setSupportActionBar()
        // Allows the user to navigate up the hierarchy by using the app icon.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Creating infobutton
        final ImageButton infoButton = (ImageButton) findViewById(R.id.infoButton);

        // Creating the pop up for the info button
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoPopUpWindow(v);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // As the user will interact with adapter, the setting to prompt for confirmation must be set
        AutoRunAppsUtils.setRestrictUserPrompt(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is rebuilt on every resume so changes made elsewhere show up. An AsyncTask runs
        // only once, hence a new task each time.
        AutoStartListTask task = new AutoStartListTask();
        task.execute();
    }

    @Override
    public void onStop() {
        // onStart turns the prompt back on when the list is shown again.
        super.onStop();

        // Stop prompting for confirmation once the list is no longer shown
        AutoRunAppsUtils.setRestrictUserPrompt(false);
    }

    //handles when back button on actionBar is pressed
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Items other than home return false, leaving them to default handling.
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
        }

        return handled;
    }

    /**
     * Using AsyncTask to load listView
     */
    private class AutoStartListTask extends AsyncTask<Void, Void, ArrayList> {

        // Hides the list and shows the loading bar while the data is loaded
        @Override
        protected void onPreExecute() {
            final ListView listView = (ListView) findViewById(R.id.list_view);
            listView.setVisibility(View.GONE);
            final ProgressBar loadingBar = (ProgressBar) findViewById(R.id.loadingBar);
            loadingBar.setVisibility(View.VISIBLE);
            loadingBar.setIndeterminate(true);
        }

        @Override
        protected ArrayList doInBackground(Void... params) {

            // This runs off the UI thread because the list needs PackageManager lookups and a
            // database read.
            return AutoRunAppsUtils.getAutoStartAppsList(AutoStartlistActivity.this);
        }

        @Override
        protected void onPostExecute(ArrayList list) {
            //attach adapter to the list view
            final ProgressBar loadingBar = (ProgressBar) findViewById(R.id.loadingBar);
            loadingBar.setVisibility(View.GONE);
            final ListView listView = (ListView) findViewById(R.id.list_view);
            listView.setVisibility(View.VISIBLE);
            // A new adapter replaces the previous one on each load, so the rows always reflect the
            // latest list.
            AutoStartListAdapter autoStartListAdapter = new AutoStartListAdapter(AutoStartlistActivity.this
                    , R.layout.list_item, list);
            listView.setAdapter(autoStartListAdapter);
        }
    }

    /**
     * Creating a pop up window for the info button
     * <p/>
     * This uses a custom layout (info_pop_up) to create the pop up view
     * The onClickListener is for the "got it" button on the pop up
     *
     * @param view gets a view reference
     */
    public void infoPopUpWindow(final View view) {
        final AlertDialog diag = new AlertDialog.Builder(AutoStartlistActivity.this)
                .setView(R.layout.info_pop_up)
                .setCustomTitle(findViewById(R.id.alertTitle))
                .create();

        diag.show();

        // The dialog content exists only after show(), so the button is looked up afterwards.
        final Button diagButton = (Button) diag.findViewById(R.id.gotItButton);
        diagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                diag.dismiss();
            }
        });
    }
}
