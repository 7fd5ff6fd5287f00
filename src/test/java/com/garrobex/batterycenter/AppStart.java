package com.garrobex.batterycenter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app in Robolectric as its host, from LaunchActivity in the manifest, and
 * writes a PNG of each screen it shows under target/screens. -Dintro.finished=true begins on a
 * device where the intro was finished before; -Dbattery.level sets the battery broadcast's level.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Device.boot();
        Device.installApp("com.example.mail", "Mail", 10101, false);
        Device.installApp("com.example.game", "Game", 10102, false);
        Device.installApp("com.android.dialer", "Phone", 10103, true);
        Device.battery(Integer.parseInt(System.getProperty("battery.level", "42")), false);
        if (Boolean.getBoolean("intro.finished")) {
            Device.app().getSharedPreferences(LaunchActivity.LAUNCH_PREFERENCES, Context.MODE_PRIVATE)
                    .edit().putBoolean(LaunchActivity.INTRO_ACTIVITY_FINISHED, true).commit();
        }

        Activity launcher = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        Class<? extends Activity> screen =
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, next).setup().get();
        if (shadowOf(Device.app()).peekNextStartedService() != null) {
            Device.startService();
        }
        System.out.println("Screen written: " + Device.screenshot(activity, screen.getSimpleName()));
    }
}
