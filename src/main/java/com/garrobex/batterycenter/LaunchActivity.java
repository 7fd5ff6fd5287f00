package com.garrobex.batterycenter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Main entry point for application.  This Activity checks to see if the Intro activity has been shown
 * and shows it if not.  Otherwise the Activity redirects to the MainActivity.
 */
public class LaunchActivity extends AppCompatActivity {

    /**
     * File name of the preferences that hold the intro flag; changing it makes every existing
     * install show the intro again.
     */
    public static final String LAUNCH_PREFERENCES = "launch_preferences";
    public static final String INTRO_ACTIVITY_FINISHED = "intro_activity_finished";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isIntroActivityFinished(this)) {
            final Intent introIntent = new Intent(this, IntroActivity.class);

            startActivity(introIntent);
        } else {
            final Intent mainIntent = new Intent(this, MainActivity.class);

            startActivity(mainIntent);
        }

        // Finishing this routing activity keeps it off the back stack, so Back from the next
        // screen does not return here.
        finish();
    }

    /**
     * Operation to determine if the intro activity has been completed previously.
     *
     * @param c Context on which to operate.
     * @return True if the Intro Activity has been completed at least once previously,
     * false otherwise.
     */
    public static boolean isIntroActivityFinished(final Context c) {
        final SharedPreferences prefs = c.getSharedPreferences(LAUNCH_PREFERENCES,
                Context.MODE_PRIVATE);

        // A missing key reads as false, so a fresh install shows the intro.
        return prefs.getBoolean(INTRO_ACTIVITY_FINISHED, false);
    }

    /**
     * Operation to set flag denoting that the Intro Activity has completed at least once.
     *
     * @param c Context on which to operate.
     */
    public static void setIntroActivityFinished(final Context c) {
        final SharedPreferences prefs = c.getSharedPreferences(LAUNCH_PREFERENCES,
                Context.MODE_PRIVATE);

        // apply() writes to disk later, but a read in this process right after it already sees
        // true.
        prefs.edit().putBoolean(INTRO_ACTIVITY_FINISHED, true).apply();
    }
}
