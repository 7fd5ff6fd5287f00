/*
 * Robolectric tests cover the auto-start screen's switches, its confirmation and info dialogs, and
 * the restricted state that AutoRunAppsUtils keeps. Before each test the device is booted with the
 * apps Social, Phone and Mail, where Phone is installed with the last argument true. The screen
 * tests find rows by their visible label. The other tests check what getAutoStartAppsList and
 * isLockedOrRestrictedInAutoStartList return for stored user choices, locked apps and apps that
 * are not installed.
 */
package com.garrobex.batterycenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.batterycenter.database.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The auto-start manager, its lists and the power manager's answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class AutoStartTest {
    private final Context mContext = Device.app();

    @Before
    public void setUp() {
        Device.boot();
        Device.installApp("com.facebook.katana", "Social", 10101, false);
        Device.installApp("com.android.dialer", "Phone", 10102, true);
        Device.installApp("com.example.mail", "Mail", 10103, false);
    }

    /**
     * Looks only at rows attached to the ListView; a null label matches a row that has no text
     * view, which is how the label-less row is found.
     */
    private static View row(ListView list, String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            final TextView text = list.getChildAt(i).findViewById(R.id.text);
            // A row with no text view matches only a null label; a row with text matches only a
            // label with the same content.
            if (text == null ? label == null : label != null && label.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static SwitchCompat switchOf(ListView list, String label) {
        // Throws if no row has that label, so callers use it only for apps whose rows show a
        // label.
        return row(list, label).findViewById(R.id.switchWidget);
    }

    @Test
    public void switchesRestrictAppsAfterConfirmationAndAreKept() {
        Device.installApp("com.android.calendar", "Calendar", 10105, true);
        final ActivityController<AutoStartlistActivity> controller =
                Robolectric.buildActivity(AutoStartlistActivity.class).setup();
        final AutoStartlistActivity screen = controller.get();
        final ListView list = screen.findViewById(R.id.list_view);
        Device.settle();
        assertEquals(View.GONE, screen.findViewById(R.id.loadingBar).getVisibility());
        // Five entries: the three from setUp, Calendar and the app itself, sorted by name.
        assertEquals(5, list.getCount());
        final List<String> labels = new java.util.ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            labels.add(((AppRestrictionEntry) list.getItemAtPosition(i)).getAppName());
        }
        assertEquals("[Battery Center, Calendar, Mail, Phone, Social]", labels.toString());
        // A checked switch means the app may auto-start: Mail is allowed and Social starts out
        // restricted.
        assertTrue(switchOf(list, "Mail").isChecked());
        assertFalse(switchOf(list, "Social").isChecked());
        // Phone is in the adapter but its row has no label, and that row has no children at all.
        assertNull(row(list, "Phone"));
        assertEquals(0, ((android.view.ViewGroup) row(list, null)).getChildCount());

        // Restricting asks for confirmation; Cancel turns the switch back on and stores nothing.
        switchOf(list, "Mail").setChecked(false);
        final AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.settle();
        assertTrue(switchOf(list, "Mail").isChecked());
        assertFalse(AutoRunAppsUtils.isAppAutoStartRestricted(mContext, "com.example.mail"));

        // Confirming stores the restriction and force-stops the app.
        switchOf(list, "Mail").setChecked(false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        assertTrue(AutoRunAppsUtils.isAppAutoStartRestricted(mContext, "com.example.mail"));
        assertTrue(shadowOf((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE))
                .isPackageForceStopped("com.example.mail"));

        // Switching off the app itself shows no dialog, so the latest dialog is still the earlier
        // one.
        final Dialog last = ShadowDialog.getLatestDialog();
        switchOf(list, "Battery Center").setChecked(false);
        assertEquals(last, ShadowDialog.getLatestDialog());
        // The power manager refuses to restrict a system app: it stays allowed.
        switchOf(list, "Calendar").setChecked(false);
        assertFalse(AutoRunAppsUtils.isAppAutoStartRestricted(mContext, "com.android.calendar"));
        // Allowing needs no confirmation and lifts the restriction at once.
        switchOf(list, "Social").setChecked(true);
        assertFalse(AutoRunAppsUtils.isAppAutoStartRestricted(mContext, "com.facebook.katana"));

        // The user leaves the screen and comes back to it.
        controller.pause().stop().restart().resume();
        Device.settle();
        // After returning to the screen the switches show the stored state, and the app's own
        // package was force-stopped when its switch was turned off.
        assertFalse(switchOf(list, "Mail").isChecked());
        assertTrue(switchOf(list, "Social").isChecked());
        assertTrue(switchOf(list, "Calendar").isChecked());
        assertFalse(switchOf(list, "Battery Center").isChecked());
        assertTrue(shadowOf((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE))
                .isPackageForceStopped(mContext.getPackageName()));
        // Back on the screen, restricting asks for confirmation again.
        switchOf(list, "Social").setChecked(false);
        // A new dialog appears, so the confirmation shown before does not carry over.
        assertNotEquals(last, ShadowDialog.getLatestDialog());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.settle();
        assertTrue(switchOf(list, "Social").isChecked());

        // The info button opens a dialog, and its button closes it.
        screen.findViewById(R.id.infoButton).performClick();
        final AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        info.findViewById(R.id.gotItButton).performClick();
        assertFalse(info.isShowing());
    }

    @Test
    public void mainScreenSyncsThePowerManagerWithTheList() {
        // Opening the main screen with the battery at 50 makes Social restricted after a while,
        // while Mail stays allowed.
        Device.battery(50, false);
        Robolectric.buildActivity(MainActivity.class).setup();
        Device.waitFor(() -> AutoRunAppsUtils.isAppAutoStartRestricted(mContext, "com.facebook.katana"));
        assertFalse(AutoRunAppsUtils.isAppAutoStartRestricted(mContext, "com.example.mail"));
    }

    private static AppRestrictionEntry entry(List<AppRestrictionEntry> list, String packageName) {
        // Returns the first entry with that package name, or null if none has it.
        for (AppRestrictionEntry entry : list) {
            if (entry.getPackageName().equals(packageName)) {
                return entry;
            }
        }
        return null;
    }

    @Test
    public void userChoicesOverrideTheBlackListButNotTheWhiteList() {
        final DatabaseHelper db = DatabaseHelper.getInstance(mContext);
        // The second argument is stored as the user's choice: false allows Social despite its
        // default, and true restricts Mail.
        db.insertAutoRunApp("com.facebook.katana", false);
        db.insertAutoRunApp("com.android.dialer", true);
        db.insertAutoRunApp("com.example.mail", true);
        final List<AppRestrictionEntry> list = AutoRunAppsUtils.getAutoStartAppsList(mContext);
        assertFalse(entry(list, "com.facebook.katana").isPackageRestricted());
        assertFalse(entry(list, "com.android.dialer").isPackageRestricted());
        // Phone stays unrestricted and locked even though true was stored for it.
        assertTrue(entry(list, "com.android.dialer").isRestrictionLocked());
        assertTrue(entry(list, "com.example.mail").isPackageRestricted());
        assertFalse(entry(list, "com.example.mail").isRestrictionLocked());
    }

    @Test
    public void lockedOrRestrictedAppsAreReportedSo() {
        // Phone counts because it is locked, Social because it is restricted by default; Mail and
        // an uninstalled package count as neither.
        assertTrue(AutoRunAppsUtils.isLockedOrRestrictedInAutoStartList(mContext, "com.android.dialer"));
        assertTrue(AutoRunAppsUtils.isLockedOrRestrictedInAutoStartList(mContext, "com.facebook.katana"));
        assertFalse(AutoRunAppsUtils.isLockedOrRestrictedInAutoStartList(mContext, "com.example.mail"));
        assertFalse(AutoRunAppsUtils.isLockedOrRestrictedInAutoStartList(mContext, "com.example.gone"));
    }

    @Test
    public void refusedRestrictionStoresTheStateThatStays() {
        Device.installApp("com.android.calculator2", "Calculator", 10104, true);
        // The refusal is returned as false, nothing restricted is stored, and the app is not
        // force-stopped.
        assertFalse(AutoRunAppsUtils.setAppAutoStartRestricted(mContext, "com.android.calculator2", true));
        assertFalse(AutoRunAppsUtils.isAppAutoStartRestricted(mContext, "com.android.calculator2"));
        assertFalse(entry(AutoRunAppsUtils.getAutoStartAppsList(mContext), "com.android.calculator2")
                .isPackageRestricted());
        assertFalse(shadowOf((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE))
                .isPackageForceStopped("com.android.calculator2"));
    }
}
