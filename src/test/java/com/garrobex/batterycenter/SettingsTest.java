/*
 * Drives the real SettingsActivity under Robolectric. It finds preference rows by their visible
 * title, works their switches, seek bars and clicks, and checks what each change stores in
 * BatteryCenterApplication, in the per-app notify entries of DatabaseHelper and in posted
 * notifications. The tall screen qualifier lets the preference list lay out every row at once,
 * because row() searches only the children the RecyclerView has attached. Device.settle() follows
 * each change so that work it queues has run before the assertions.
 */
package com.garrobex.batterycenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garrobex.batterycenter.database.DatabaseHelper;
import com.garrobex.batterycenter.settings.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen, its preferences and what their setters change.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class SettingsTest {
    private final Context mContext = Device.app();

    @Before
    public void setUp() {
        Device.boot();
    }

    /**
     * setup() takes the activity through create, start and resume, so the preference list is laid
     * out when this returns.
     */
    private static SettingsActivity open() {
        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Device.settle();
        return settings;
    }

    /**
     * The preference fragment sits directly in the activity's content view.
     */
    private static PreferenceFragmentCompat fragment(SettingsActivity settings) {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
    }

    /**
     * Matches the title text exactly and gives null when no attached row has it. Callers use the
     * result without a check, so a renamed or unshown title fails the test with a
     * NullPointerException.
     */
    private static View row(SettingsActivity settings, String title) {
        final RecyclerView list = fragment(settings).getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            final TextView text = list.getChildAt(i).findViewById(android.R.id.title);
            if (text != null && title.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * setProgress reports the change as not coming from the user. onStopTrackingTouch is called by
     * hand, as when a real drag ends, because that is the point at which these tests expect the
     * level to be stored.
     */
    private static void slide(View row, int level) {
        final SeekBar seekBar = row.findViewById(R.id.seekbar);
        seekBar.setProgress(level);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        Device.settle();
    }

    /**
     * Stores a do-not-notify entry for one package, with separate drain and memory flags.
     */
    private void silence(String packageName, boolean drain, boolean memory) {
        final AppNotifyEntry entry = new AppNotifyEntry(packageName);
        entry.setDrainDoNotNotify(drain);
        entry.setMemoryLowDoNotNotify(memory);
        DatabaseHelper.getInstance(mContext).insertNotificationEntry(entry);
    }

    @Test
    public void settingsAreStoredAndReadBack() {
        // Both of the package's do-not-notify flags start set, so the checks below can show which
        // of them turning an alert off clears.
        silence("com.example.mail", true, true);
        SettingsActivity settings = open();
        final View drain = row(settings, "Rapid drain alerts below");
        assertTrue(((SwitchCompat) drain.findViewById(R.id.toggle)).isChecked());
        assertEquals("15%", ((TextView) drain.findViewById(R.id.value)).getText().toString());
        slide(drain, 30);
        assertEquals(30, BatteryCenterApplication.getNotifyBatteryDrainLevel());
        ((SwitchCompat) drain.findViewById(R.id.toggle)).setChecked(false);
        Device.settle();
        // Turning drain alerts off clears the package's drain do-not-notify flag and disables the
        // seek bar. It also makes the rapid-drain recommendation yellow.
        assertFalse(BatteryCenterApplication.getNotifyBatteryDrainEnabled());
        assertFalse(drain.findViewById(R.id.seekbar).isEnabled());
        assertFalse(DatabaseHelper.getInstance(mContext).getNotificationEntry("com.example.mail").isDrainDoNotNotify());
        assertEquals(RecommendationUtils.RECOMMENDATION_YELLOW, RecommendationUtils.recommendRapidDrainApp(mContext));

        final View reminder = row(settings, "Charge reminder at");
        // The charge reminder slider runs from 0 to 50.
        assertEquals(50, ((SeekBar) reminder.findViewById(R.id.seekbar)).getMax());
        slide(reminder, 35);
        assertEquals(35, BatteryCenterApplication.getRemindBatteryChargingLevel());

        // The memory row is a plain switch preference, so a click on the row toggles it from on to
        // off. Doing so clears only the memory do-not-notify flag.
        final View memory = row(settings, "Memory alerts");
        assertTrue(fragment(settings).findPreference("notify_memory_drain").isVisible());
        memory.performClick();
        Device.settle();
        assertFalse(BatteryCenterApplication.getNotifyMemoryDrainEnabled());
        assertFalse(DatabaseHelper.getInstance(mContext).getNotificationEntry("com.example.mail").isMemoryLowDoNotNotify());

        // Robolectric resolves no browser for the licence link, so the screen shows its no-browser
        // toast instead.
        row(settings, "End user licence agreement").performClick();
        assertEquals(mContext.getString(R.string.handle_web_browser_not_install), ShadowToast.getTextOfLatestToast());
        row(settings, "Open source licences").performClick();
        // The intent the licences row started is captured and used to build LicenseActivity, which
        // must load the bundled HTML asset.
        final Intent licences = shadowOf(settings).getNextStartedActivity();
        final LicenseActivity licenseActivity =
                Robolectric.buildActivity(LicenseActivity.class, licences).setup().get();
        assertEquals("file:///android_asset/Licenses.html",
                shadowOf((WebView) licenseActivity.findViewById(R.id.license_webview)).getLastLoadedUrl());

        // A fresh activity must show the values stored above: drain off at 30%, reminder at 35 and
        // memory alerts off.
        settings = open();
        assertFalse(((SwitchCompat) row(settings, "Rapid drain alerts below").findViewById(R.id.toggle)).isChecked());
        assertEquals("30%", ((TextView) row(settings, "Rapid drain alerts below").findViewById(R.id.value)).getText().toString());
        assertEquals(35, ((SeekBar) row(settings, "Charge reminder at").findViewById(R.id.seekbar)).getProgress());
        // The memory switch has the stock switchWidget id, unlike the toggle id of the drain and
        // reminder rows.
        assertFalse(((SwitchCompat) row(settings, "Memory alerts").findViewById(R.id.switchWidget)).isChecked());
    }

    @Test
    public void memorySwitchIsHiddenWithoutMemoryAccess() {
        // The permission is denied before the screen is built, and the memory preference must then
        // be hidden.
        shadowOf(Device.app()).denyPermissions(Utils.REAL_GET_TASKS_PERMISSION);
        assertFalse(fragment(open()).findPreference("notify_memory_drain").isVisible());
    }

    @Test
    public void reminderSwitchCancelsTheReminderAndTurningItOnLiftsTheIgnore() {
        // The service is started at 10% while not charging. The drop to 9% is what the test
        // expects, with booted settings, to post the contextual charge reminder.
        Device.battery(10, false);
        Device.startService();
        final NotificationManager notifications =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Device.battery(9, false);
        assertNotNull(shadowOf(notifications).getNotification(Utils.CONTEXTUAL_NOTIFY_ID));

        final View reminder = row(open(), "Charge reminder at");
        ((SwitchCompat) reminder.findViewById(R.id.toggle)).setChecked(false);
        Device.settle();
        assertFalse(BatteryCenterApplication.getRemindBatteryChargingEnabled());
        assertNull(shadowOf(notifications).getNotification(Utils.CONTEXTUAL_NOTIFY_ID));

        // The reminder is marked ignored first, so that turning the switch back on can be seen to
        // lift the ignore and post the reminder again.
        BatteryCenterApplication.setRemindBatteryChargingIgnored(true, "test");
        Device.settle();
        ((SwitchCompat) reminder.findViewById(R.id.toggle)).setChecked(true);
        Device.settle();
        assertFalse(BatteryCenterApplication.getRemindBatteryChargingIgnored());
        assertNotNull(shadowOf(notifications).getNotification(Utils.CONTEXTUAL_NOTIFY_ID));
    }

    @Test
    public void reminderLevelIsStoredOnlyWhenItChangesAndLiftsTheIgnore() {
        final View reminder = row(open(), "Charge reminder at");
        BatteryCenterApplication.setRemindBatteryChargingIgnored(true, "test");
        // Sliding to the level already stored must store nothing, so the ignore stays. Moving to
        // 25 stores the new level and lifts the ignore.
        slide(reminder, BatteryCenterApplication.getRemindBatteryChargingLevel());
        assertTrue(BatteryCenterApplication.getRemindBatteryChargingIgnored());
        slide(reminder, 25);
        assertEquals(25, BatteryCenterApplication.getRemindBatteryChargingLevel());
        assertFalse(BatteryCenterApplication.getRemindBatteryChargingIgnored());
    }

    @Test
    public void turningAlertsOnKeepsTheDoNotNotifyChoices() {
        // Setting the alerts on, unlike turning them off, leaves both of the package's
        // do-not-notify flags set.
        silence("com.example.mail", true, true);
        BatteryCenterApplication.setNotifyBatteryDrainEnabled(true);
        BatteryCenterApplication.setNotifyMemoryDrainEnabled(true);
        Device.settle();
        final AppNotifyEntry entry = DatabaseHelper.getInstance(mContext).getNotificationEntry("com.example.mail");
        assertTrue(entry.isDrainDoNotNotify());
        assertTrue(entry.isMemoryLowDoNotNotify());
    }
}
