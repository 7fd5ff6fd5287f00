/*
 * Robolectric tests drive the app profile screens end to end on the simulated device that Device
 * sets up, with two apps installed before each test. A test opens one screen, reads the intent it
 * started through its shadow, and builds the next screen from that intent; results are handed back
 * by hand with receiveResult. The list and the details write and reload in the background, so
 * assertions after a change follow Device.settle or Device.waitFor. Helpers find the recycler's
 * adapter and its rows, plain views by text, and the config stored for user serial 0.
 */
package com.garrobex.batterycenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garrobex.batterycenter.database.DatabaseHelper;
import com.garrobex.batterycenter.model.AppConfig;
import com.garrobex.batterycenter.model.AppRecommendation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * App power profiles through the list, the picker, the details screen and the power
 * manager's provider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppProfilesTest {

    /**
     * The field is set when the test instance is built, before setUp boots the device.
     */
    private final Context mContext = Device.app();

    @Before
    public void setUp() {
        // Each test starts from a fresh boot with only Mail and Notes added, so counts and labels
        // below depend on these two.
        Device.boot();
        Device.installApp("com.example.mail", "Mail", 10101, false);
        Device.installApp("com.example.notes", "Notes", 10102, false);
    }

    /**
     * The list screen shows its rows in the RecyclerView with id recycler.
     */
    private static RecyclerView.Adapter<?> listOf(Activity list) {
        return ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
    }

    /**
     * Rows are headers or items of different types, so callers cast the result to the type they
     * expect at that position.
     */
    private static Object item(Activity list, int position) {
        return ((AppConfigListFragment.PackageConfigListAdapter) listOf(list)).getItem(position);
    }

    /**
     * Reads the stored config for user serial 0; it is null when none exists, as after removal
     * below.
     */
    private AppConfig stored(String packageName) {
        return AppConfigUtils.getAppConfig(mContext, packageName, 0);
    }

    @Test
    public void pickAnAppEditItsProfileAndRemoveIt() {
        final AppConfigListActivity list = Robolectric.buildActivity(AppConfigListActivity.class).setup().get();
        // The list loads in the background, so it is empty and shows its empty text only once that
        // load has finished.
        Device.settle();
        assertEquals(0, listOf(list).getItemCount());
        assertEquals(View.VISIBLE, visibleEmptyView(list));

        // The floating button starts the picker for a result; the test builds the picker from that
        // captured intent.
        list.findViewById(R.id.fab).performClick();
        final Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
        final AppPickerActivity picker = Robolectric.buildActivity(AppPickerActivity.class, pick).setup().get();
        final ListView apps = findList(picker);
        // The picker sees exactly the two installed apps.
        assertEquals(2, apps.getCount());
        // The row is found by label, so the test does not depend on the picker's order.
        shadowOf(apps).performItemClick(indexOfLabel(apps, "Mail"));
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Robolectric does not deliver activity results on its own, so the picker's result intent
        // is passed to the list by hand.
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        AppConfig config = stored("com.example.mail");
        // A newly picked app is stored at basic level 1 with brightness 0.9, the same values
        // basicLevelsComeFromTheirXmlAndGamesKeepFullResolution expects for level 1.
        assertEquals(1, config.basicLevel);
        assertEquals(0.9f, config.brightnessModifier, 0f);
        final Intent open = shadowOf(list).getNextStartedActivity();
        final AppConfigDetailsActivity details =
                Robolectric.buildActivity(AppConfigDetailsActivity.class, open).setup().get();
        Device.settle();
        assertEquals("Mail", ((TextView) details.findViewById(R.id.title)).getText().toString());

        // The reload is asynchronous; two rows means the header plus Mail.
        Device.waitFor(() -> listOf(list).getItemCount() == 2);
        assertEquals("Configured apps", ((AppConfigListHeader) item(list, 0)).label);
        assertEquals("Balanced", ((AppConfigListItem) item(list, 1)).level);

        final android.widget.CompoundButton enabled = details.findViewById(R.id.enabled_switch);
        // A new profile starts disabled, and its basic settings are drawn at 0.26 alpha until it
        // is enabled.
        assertFalse(enabled.isChecked());
        assertEquals(0.26f, details.findViewById(R.id.basic_settings_container).getAlpha(), 0f);
        enabled.setChecked(true);
        Device.settle();
        assertTrue(stored("com.example.mail").enabled);
        assertEquals(1f, details.findViewById(R.id.basic_settings_container).getAlpha(), 0f);

        final TabLayout tabs = details.findViewById(R.id.basic_level_selector);
        // Tab 2 selects level 2, which stores brightness 0.7 and frame rate 30, and moves the
        // brightness spinner to position 3.
        tabs.getTabAt(2).select();
        Device.settle();
        config = stored("com.example.mail");
        assertEquals(2, config.basicLevel);
        assertEquals(0.7f, config.brightnessModifier, 0f);
        assertEquals(30, config.framerateModifier);
        final Spinner brightness = details.findViewById(R.id.brightness_spinner_id);
        assertEquals(3, brightness.getSelectedItemPosition());

        // Advanced mode is turned on by tapping the switch's parent row, not the switch itself.
        details.findViewById(R.id.advanced_switch_parent).performClick();
        Device.settle();
        assertTrue(stored("com.example.mail").advancedMode);
        // In advanced mode the spinner writes brightness directly: position 1 stores 0.9.
        brightness.setSelection(1);
        Device.settle();
        assertEquals(0.9f, stored("com.example.mail").brightnessModifier, 0f);

        final Spinner resolution = details.findViewById(R.id.resolution_spinner_id);
        // Position 2 of the supported widths 1080, 900, 810, 720 and 540 px is 810, and 810 / 1080
        // = 0.75.
        resolution.setSelection(2);
        Device.settle();
        assertEquals(0.75f, stored("com.example.mail").resolutionModifier, 0f);
        // Lowering the resolution shows a warning; ticking its checkbox before OK is expected to
        // stop it from coming back.
        final AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        ((CheckBox) warning.findViewById(R.id.checkbox)).setChecked(true);
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        resolution.setSelection(3);
        Device.settle();
        // Choosing 720 px afterwards shows no new dialog, so the latest dialog is still the first
        // warning.
        assertEquals(warning, ShadowDialog.getLatestDialog());

        enabled.setChecked(false);
        // No settle is needed before this read, so disabling is stored before setChecked returns.
        assertFalse(stored("com.example.mail").enabled);
        assertEquals(0.26f, details.findViewById(R.id.advanced_settings_container).getAlpha(), 0f);

        // Mail is in the test's own profile, so the launch goes through the package manager's
        // launch intent, which the shadow records.
        details.findViewById(R.id.launch_button).performClick();
        assertEquals("com.example.mail", shadowOf(details).getNextStartedActivity().getComponent().getPackageName());

        details.findViewById(R.id.remove_button).performClick();
        final AlertDialog remove = (AlertDialog) ShadowDialog.getLatestDialog();
        // Removal asks for confirmation first; confirming deletes the config, finishes the details
        // screen and empties the list.
        remove.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        assertNull(stored("com.example.mail"));
        assertTrue(details.isFinishing());
        Device.waitFor(() -> listOf(list).getItemCount() == 0);
    }

    private static int visibleEmptyView(Activity list) {
        // Searches the whole window, because the empty text is found by its string rather than by
        // an id.
        final TextView empty = findText(list.getWindow().getDecorView(),
                list.getString(R.string.app_config_list_empty));
        return empty.getVisibility();
    }

    /**
     * Depth-first, so the first matching TextView in view order is returned, or null if none
     * matches.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            final android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static ListView findList(Activity activity) {
        // The picker's content view is its bare ListView, the first child of android.R.id.content.
        return (ListView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static int indexOfLabel(ListView apps, String label) {
        for (int i = 0; i < apps.getCount(); i++) {
            // contentEquals compares the CharSequence label by content, whatever its concrete
            // type.
            if (label.contentEquals(((android.content.pm.LauncherActivityInfo) apps.getItemAtPosition(i)).getLabel())) {
                return i;
            }
        }
        // -1 means no app has that label.
        return -1;
    }

    @Test
    public void recommendedAppsOpenTheirProfileAndLeaveTheList() {
        final DatabaseHelper db = DatabaseHelper.getInstance(mContext);
        // Two recommendations for Mail and one for Notes become one row per package, each with its
        // count: Mail 2, Notes 1.
        db.insertAppRecommendations(new AppRecommendation(1, "com.example.notes", 0),
                new AppRecommendation(1, "com.example.mail", 0),
                new AppRecommendation(1, "com.example.mail", 0));
        final AppConfigListActivity list = Robolectric.buildActivity(AppConfigListActivity.class).setup().get();
        Device.waitFor(() -> listOf(list).getItemCount() == 3);
        assertEquals("Recommended apps", ((AppConfigListHeader) item(list, 0)).label);
        assertEquals(2, ((AppRecommendationListItem) item(list, 1)).count);
        assertEquals("Mail", ((AppRecommendationListItem) item(list, 1)).label);
        assertEquals(1, ((AppRecommendationListItem) item(list, 2)).count);

        ((RecyclerView) list.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        // Tapping a recommendation opens the details and stores a level 1 config for that app.
        assertEquals(AppConfigDetailsActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, stored("com.example.mail").basicLevel);
        // Four rows: the recommendations header, Notes, the configured header and Mail, which has
        // moved out of the recommendations.
        Device.waitFor(() -> listOf(list).getItemCount() == 4);
        assertEquals("Notes", ((AppRecommendationListItem) item(list, 1)).label);
        assertEquals("Mail", ((AppConfigListItem) item(list, 3)).label);

        // This extra makes the list open the details for that package at once.
        final AppConfigListActivity fromNotification = Robolectric.buildActivity(AppConfigListActivity.class,
                new Intent(mContext, AppConfigListActivity.class)
                        .putExtra("notification_configure_package_name", "com.example.notes")).setup().get();
        assertEquals("com.example.notes", shadowOf(fromNotification).getNextStartedActivity()
                .getStringExtra(NonlocalizedStrings.EXTRA_PACKAGE_NAME));
        // After that, no recommendation is left in the database, not even Mail's.
        assertTrue(db.readAppRecommendations().isEmpty());
    }

    @Test
    public void detailsOfAnUnknownAppClose() {
        // With no stored config the fragment reports a load failure, and onLoadAppConfigFailed
        // finishes the screen.
        final AppConfigDetailsActivity details = Robolectric.buildActivity(AppConfigDetailsActivity.class,
                new Intent(mContext, AppConfigDetailsActivity.class)
                        .putExtra(NonlocalizedStrings.EXTRA_PACKAGE_NAME, "com.example.gone")
                        .putExtra(NonlocalizedStrings.EXTRA_USER_ID, 0L)).setup().get();
        assertTrue(details.isFinishing());
    }

    @Test
    public void basicLevelsComeFromTheirXmlAndGamesKeepFullResolution() {
        // Each row holds brightness, resolution and frame rate for levels 0, 1 and 2; the frame
        // rate is stored as an int, hence the cast.
        final float[][] expected = {{1.0f, 1.0f, 0}, {0.9f, 1.0f, 0}, {0.7f, 0.75f, 30}};
        for (int level = 0; level < 3; level++) {
            final AppConfig config = AppConfigUtils.getAppConfig(mContext, "com.example.mail", 0, level, true);
            assertEquals(level, config.basicLevel);
            assertFalse(config.advancedMode);
            assertEquals(expected[level][0], config.brightnessModifier, 0f);
            assertEquals(expected[level][1], config.resolutionModifier, 0f);
            assertEquals((int) expected[level][2], config.framerateModifier);
        }
        // At level 2 other apps get resolution 0.75, but this package keeps 1.0.
        assertEquals(1.0f, AppConfigUtils.getAppConfig(mContext, "com.king.candy", 0, 2, true)
                .resolutionModifier, 0f);
    }

    @Test
    public void supportedResolutionsAreWidthsBetweenHalfAndFullDisplayWidth() {
        // w360dp at xxhdpi (3 px per dp) gives a 1080 px display, so the widths 900, 810, 720 and
        // 540 px become these fractions; with true, only full width is offered.
        assertArrayEquals(new float[] {1.0f, 900f / 1080, 810f / 1080, 720f / 1080, 540f / 1080},
                AppConfigUtils.getSupportedResolutionModifiers(mContext, false), 1e-6f);
        assertArrayEquals(new float[] {1.0f}, AppConfigUtils.getSupportedResolutionModifiers(mContext, true), 0f);
    }

    @Test
    public void loaderListsRecommendationsThenConfiguredAppsByLabel() {
        // Notes is stored at level 0, Mail at level 2 in advanced mode, and the uninstalled
        // com.example.gone gets both a config and a recommendation.
        AppConfigUtils.setAppConfig(mContext, AppConfigUtils.getAppConfig(mContext, "com.example.notes", 0, 0, true));
        final AppConfig advanced = AppConfigUtils.getAppConfig(mContext, "com.example.mail", 0, 2, false);
        advanced.advancedMode = true;
        AppConfigUtils.setAppConfig(mContext, advanced);
        AppConfigUtils.setAppConfig(mContext, AppConfigUtils.getAppConfig(mContext, "com.example.gone", 0, 0, true));
        DatabaseHelper.getInstance(mContext).insertAppRecommendations(new AppRecommendation(1, "com.example.gone", 0));

        final List<?> items = new AppConfigListLoader(mContext).loadInBackground();
        // Three items: the configured header, Mail and Notes; com.example.gone appears in neither
        // section, so no recommendations header is produced.
        assertEquals(3, items.size());
        assertEquals("Configured apps", ((AppConfigListHeader) items.get(0)).label);
        final AppConfigListItem mail = (AppConfigListItem) items.get(1);
        assertEquals("Mail", mail.label);
        // Advanced mode shows as "Advanced" instead of the level name, and the profile is still
        // disabled.
        assertEquals("Advanced", mail.level);
        assertFalse(mail.enabled);
        // Level 0 is named "Performance"; Mail is listed before Notes by label.
        assertEquals("Performance", ((AppConfigListItem) items.get(2)).level);
    }
}
