/*
 * Robolectric tests that drive the app from launch through the intro pager to the main screen,
 * then check the battery card's text against status broadcasts, the recommendation list's order
 * and navigation, rows that depend on a permission and the content provider, the card and menu
 * intents, and the locale-change receiver. Each test boots a fresh device in setUp, and most then
 * start the main screen with a 42% discharging battery and the monitoring service created. List
 * and status updates arrive asynchronously, so tests settle or wait for a condition before
 * asserting.
 */
package com.garrobex.batterycenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.batterycenter.settings.SettingsActivity;

import bb.android.text.format.BbFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Launch and intro, the battery status on the main screen, recommendations, locale change.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class LaunchAndMainScreenTest {

    private final Context mContext = Device.app();

    @Before
    public void setUp() {
        Device.boot();
    }

    /**
     * Checks that the intent targets the expected activity, then builds it from that same intent,
     * so any extras the app put in reach the new activity.
     */
    private static <T extends Activity> T start(Intent intent, Class<T> type) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The battery broadcast goes out before the activity is built, so its sticky status is already
     * there when the main screen starts; the service is created afterwards.
     */
    private MainActivity startMain() {
        Device.battery(42, false);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.startService();
        return main;
    }

    @Test
    public void firstLaunchShowsTheIntroUntilItIsFinished() {
        // On a first launch the launch activity finishes at once and starts the intro.
        final Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertTrue(launch.isFinishing());
        final IntroActivity intro = start(shadowOf(launch).getNextStartedActivity(), IntroActivity.class);

        final ViewPager pager = intro.findViewById(R.id.intro_pager);
        final ViewGroup indicators = intro.findViewById(R.id.intro_indicators);
        // Three pages with one indicator each; the current page's indicator is fully opaque and
        // the others sit at 0.2 alpha.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, indicators.getChildCount());
        assertEquals(1f, indicators.getChildAt(0).getAlpha(), 0f);
        assertEquals(0.2f, indicators.getChildAt(1).getAlpha(), 0f);

        // Two forward clicks move from page 0 to page 2; the back click then returns to page 1.
        intro.findViewById(R.id.intro_forward).performClick();
        intro.findViewById(R.id.intro_forward).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(1f, indicators.getChildAt(2).getAlpha(), 0f);
        assertEquals(0.2f, indicators.getChildAt(0).getAlpha(), 0f);
        intro.findViewById(R.id.intro_back).performClick();
        assertEquals(1, pager.getCurrentItem());

        // Skip ends the intro and records it as finished, so a later launch goes straight to the
        // main screen.
        intro.findViewById(R.id.intro_skip).performClick();
        assertTrue(intro.isFinishing());
        assertTrue(LaunchActivity.isIntroActivityFinished(mContext));
        start(shadowOf(intro).getNextStartedActivity(), MainActivity.class);

        final Activity later = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(),
                shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mainScreenShowsTheBatteryStatusItIsSent() {
        final MainActivity main = startMain();
        final TextView level = main.findViewById(R.id.battery_level);
        final ImageView icon = main.findViewById(R.id.battery_icon);
        final TextView time = main.findViewById(R.id.time_remaining);
        assertEquals("42%", level.getText().toString());
        assertEquals(42, icon.getDrawable().getLevel());

        // Times in ms: 3 h is 10800000, a third of it is 1 h and double is 6 h. Expected strings
        // come from the same formatting call rather than hardcoded text.
        final long hours3 = 3 * 3600 * 1000L;
        final String h1 = BbFormatter.formatShortElapsedTimeRoundingUpToMinutes(main, hours3 / 3);
        final String h3 = BbFormatter.formatShortElapsedTimeRoundingUpToMinutes(main, hours3);
        final String h6 = BbFormatter.formatShortElapsedTimeRoundingUpToMinutes(main, hours3 * 2);
        // As the assertions show, the arguments are charging, level, the main time to full or
        // empty, the time to 20% and the time to the next charge; -1 leaves a figure out.
        BatteryCenterApplication.broadcastBatteryStatus(true, 43, hours3, -1, -1);
        Device.settle();
        assertEquals("43%", level.getText().toString());
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals("Full in " + h3, time.getText().toString());

        BatteryCenterApplication.broadcastBatteryStatus(false, 42, hours3, -1, -1);
        Device.settle();
        assertEquals("About " + h3 + " left", time.getText().toString());

        BatteryCenterApplication.broadcastBatteryStatus(false, 42, hours3, hours3 / 3, -1);
        Device.settle();
        assertEquals("About " + h3 + " left. 20% in " + h1, time.getText().toString());

        BatteryCenterApplication.broadcastBatteryStatus(false, 42, hours3, hours3 / 3, hours3 * 2);
        Device.settle();
        assertEquals("About " + h3 + " left. 20% in " + h1 + ", next charge expected in " + h6,
                time.getText().toString());

        // With the main time at -1 the whole line is hidden, whatever the other figures.
        BatteryCenterApplication.broadcastBatteryStatus(false, 42, -1, -1, -1);
        Device.settle();
        assertEquals(View.GONE, time.getVisibility());
    }

    /**
     * Reads items from the adapter rather than from views, so rows that are off screen are
     * included.
     */
    private static List<RecommendationListItem> rows(MainActivity main) {
        final RecyclerView recycler = main.findViewById(R.id.recycler);
        final RecommendationListFragment.RecommendationListAdapter adapter =
                (RecommendationListFragment.RecommendationListAdapter) recycler.getAdapter();
        final List<RecommendationListItem> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            rows.add(adapter.getItem(i));
        }
        return rows;
    }

    /**
     * The first item of that type, or null if there is none.
     */
    private static RecommendationListItem row(List<RecommendationListItem> rows, int type) {
        for (RecommendationListItem item : rows) {
            if (item.type == type) {
                return item;
            }
        }
        return null;
    }

    /**
     * Only a row with a bound view holder can be clicked this way; a row without one gives null
     * here.
     */
    private static void click(MainActivity main, List<RecommendationListItem> rows, int type) {
        final RecyclerView recycler = main.findViewById(R.id.recycler);
        recycler.findViewHolderForAdapterPosition(rows.indexOf(row(rows, type))).itemView.performClick();
    }

    @Test
    public void recommendationsAreListedByLevelAndOpenTheirScreens() {
        final ContentResolver resolver = mContext.getContentResolver();
        // A 60 s timeout makes the screen-timeout row (type 3) red; setting 15 s later turns it
        // green.
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        final MainActivity main = startMain();
        // The list fills asynchronously, so the test waits for all eleven rows.
        Device.waitFor(() -> rows(main).size() == 11);

        List<RecommendationListItem> rows = rows(main);
        // Rows are ordered by recommended level, highest first, with ties allowed.
        for (int i = 1; i < rows.size(); i++) {
            assertTrue(rows.get(i - 1).recommended >= rows.get(i).recommended);
        }
        assertEquals(0, rows.get(0).type);
        assertEquals(9, rows.get(1).type);
        assertEquals(10, rows.get(2).type);
        assertEquals(RecommendationUtils.RECOMMENDATION_RED, row(rows, 3).recommended);

        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 15000);
        // The row is only re-evaluated asynchronously after the setting changes, so the test waits
        // rather than asserting at once.
        Device.waitFor(() -> row(rows(main), 3).recommended == RecommendationUtils.RECOMMENDATION_GREEN);

        rows = rows(main);
        click(main, rows, 0);
        assertEquals(AppConfigListActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        click(main, rows, 9);
        assertEquals(AppMemoryActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        click(main, rows, 10);
        assertEquals(AutoStartlistActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Timeout set back to 60 s before opening the details, so the details screen shows the
        // unconfirmed icon for screen timeout.
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        click(main, rows, 3);
        final RecommendationDetailsActivity details = start(shadowOf(main).getNextStartedActivity(),
                RecommendationDetailsActivity.class);
        Device.settle();
        assertEquals("Screen timeout", ((Toolbar) details.findViewById(R.id.toolbar)).getTitle());
        assertEquals(R.drawable.ic_unconfirmed_36dp, shadowOf(((ImageView) details.findViewById(R.id.icon))
                .getDrawable()).getCreatedFromResId());
        assertEquals(mContext.getString(R.string.recommend_screen_timeout_info),
                ((TextView) details.findViewById(R.id.info)).getText().toString());
        final Button button = details.findViewById(R.id.button);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The details button leads to the system display settings.
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, shadowOf(details).getNextStartedActivity().getAction());
    }

    @Test
    public void optionalRowsFollowThePermissionAndThePowerManager() throws Exception {
        // With the task permission denied and the provider shut down, rows 9 and 10 drop out,
        // leaving 9 of the 11 rows.
        shadowOf(Device.app()).denyPermissions(Utils.REAL_GET_TASKS_PERMISSION);
        Device.app().getContentResolver().acquireContentProviderClient(AppConfigUtils.AUTHORITY)
                .getLocalContentProvider().shutdown();
        // Resets the resolver's registered providers, so the shut-down provider is no longer found
        // through the authority.
        org.robolectric.shadows.ShadowContentResolver.reset();
        final MainActivity main = startMain();
        Device.waitFor(() -> rows(main).size() == 9);
        assertEquals(null, row(rows(main), 9));
        assertEquals(null, row(rows(main), 10));
    }

    @Test
    public void cardAndMenuOpenTheirScreens() {
        final MainActivity main = startMain();
        // The battery card opens the system power usage summary.
        main.findViewById(R.id.list_item_battery_indicator).performClick();
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, shadowOf(main).getNextStartedActivity().getAction());

        // With no activity handling https VIEW, help starts nothing and shows a toast; once a
        // browser component with that filter is registered, the same click opens the help URL.
        shadowOf(main).clickMenuItem(R.id.menu_item_help);
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertEquals(mContext.getString(R.string.handle_web_browser_not_install), ShadowToast.getTextOfLatestToast());
        final IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addDataScheme("https");
        browser.addCategory(Intent.CATEGORY_DEFAULT);
        final android.content.ComponentName component =
                new android.content.ComponentName("com.example.browser", "com.example.browser.Main");
        shadowOf(mContext.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(mContext.getPackageManager()).addIntentFilterForActivity(component, browser);
        shadowOf(main).clickMenuItem(R.id.menu_item_help);
        assertEquals(mContext.getString(R.string.help_url),
                shadowOf(main).getNextStartedActivity().getDataString());

        shadowOf(main).clickMenuItem(R.id.menu_item_preferences);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void localeChangeClosesTheMainScreen() {
        final MainActivity main = startMain();
        assertFalse(main.isFinishing());
        // Android hands a receiver the activity that registered it.
        final Intent localeChanged = new Intent(Intent.ACTION_LOCALE_CHANGED);
        // Every receiver registered for locale change gets onReceive directly rather than through
        // a broadcast, with the activity as its context, so finishing the activity can be
        // observed.
        for (BroadcastReceiver receiver : shadowOf(Device.app()).getReceiversForIntent(localeChanged)) {
            receiver.onReceive(main, localeChanged);
        }
        assertTrue(main.isFinishing());
    }
}
