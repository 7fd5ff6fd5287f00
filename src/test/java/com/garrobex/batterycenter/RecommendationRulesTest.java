/*
 * Checks, under Robolectric, the level RecommendationUtils gives each device setting and the order
 * in which RecommendationListLoader lists them. Each test writes values into the system, secure
 * and global settings through mResolver. It then reads the verdict back through mContext, so both
 * must share one settings store. setUp calls Device.boot() before every test, so each test starts
 * from that state, and any setting a test does not write keeps its booted value.
 */
package com.garrobex.batterycenter;

import static com.garrobex.batterycenter.RecommendationUtils.RECOMMENDATION_GREEN;
import static com.garrobex.batterycenter.RecommendationUtils.RECOMMENDATION_RED;
import static com.garrobex.batterycenter.RecommendationUtils.RECOMMENDATION_YELLOW;
import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The levels RecommendationUtils gives each device setting, and the order of the list.
 */
@RunWith(RobolectricTestRunner.class)
public class RecommendationRulesTest {

    /**
     * Built with the test instance, before setUp's Device.boot() runs.
     */
    private final Context mContext = Device.app();
    private final ContentResolver mResolver = mContext.getContentResolver();

    @Before
    public void setUp() {
        Device.boot();
    }

    /**
     * Writes mode, level and adjustment together, so every brightness case fixes all three inputs.
     * The adjustment goes under RecommendationUtils' own key, not a platform constant.
     */
    private void brightness(int mode, int level, float adjustment) {
        Settings.System.putInt(mResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
        Settings.System.putInt(mResolver, Settings.System.SCREEN_BRIGHTNESS, level);
        Settings.System.putFloat(mResolver, RecommendationUtils.SCREEN_AUTO_BRIGHTNESS_ADJ, adjustment);
    }

    @Test
    public void brightnessIsRedWhenManualAboveDefaultOrAutomaticRaised() {
        // Manual 103 is red but manual 102 is green even with a 0.5 adjustment, so in manual mode
        // only the level counts and the limit lies between 102 and 103. Automatic 255 is green, so
        // the level is ignored in automatic mode. Automatic with a 0.5 adjustment is red, so there
        // a raised adjustment decides.
        brightness(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, 103, 0);
        assertEquals(RECOMMENDATION_RED, RecommendationUtils.recommendBrightnessLevel(mContext));
        assertEquals(RECOMMENDATION_RED, RecommendationUtils.recommendBrightnessAdaptive(mContext));
        brightness(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, 102, 0.5f);
        assertEquals(RECOMMENDATION_GREEN, RecommendationUtils.recommendBrightnessLevel(mContext));
        brightness(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, 255, 0);
        assertEquals(RECOMMENDATION_GREEN, RecommendationUtils.recommendBrightnessLevel(mContext));
        assertEquals(RECOMMENDATION_GREEN, RecommendationUtils.recommendBrightnessAdaptive(mContext));
        brightness(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, 10, 0.5f);
        assertEquals(RECOMMENDATION_RED, RecommendationUtils.recommendBrightnessLevel(mContext));
    }

    @Test
    public void locationIsGreenOnlyWhenOffOrSavingBattery() {
        // High accuracy is red; battery saving and off are both green.
        Settings.Secure.putInt(mResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        assertEquals(RECOMMENDATION_RED, RecommendationUtils.recommendLocationMode(mContext));
        Settings.Secure.putInt(mResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_BATTERY_SAVING);
        assertEquals(RECOMMENDATION_GREEN, RecommendationUtils.recommendLocationMode(mContext));
        Settings.Secure.putInt(mResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        assertEquals(RECOMMENDATION_GREEN, RecommendationUtils.recommendLocationMode(mContext));
    }

    @Test
    public void batterySaverIsRedWithoutATriggerLevel() {
        // No trigger level is written before this line, so the booted state must have none for red
        // to hold.
        assertEquals(RECOMMENDATION_RED, RecommendationUtils.recommendBatterySaver(mContext));
        Settings.Global.putInt(mResolver, RecommendationUtils.LOW_POWER_MODE_TRIGGER_LEVEL, 15);
        assertEquals(RECOMMENDATION_GREEN, RecommendationUtils.recommendBatterySaver(mContext));
    }

    @Test
    public void rapidDrainIsYellowWhileDrainAlertsAreOff() {
        // Drain alerts are on after boot, which gives green; turning them off gives yellow, not
        // red.
        assertEquals(RECOMMENDATION_GREEN, RecommendationUtils.recommendRapidDrainApp(mContext));
        BatteryCenterApplication.setNotifyBatteryDrainEnabled(false);
        assertEquals(RECOMMENDATION_YELLOW, RecommendationUtils.recommendRapidDrainApp(mContext));
    }

    @Test
    public void eachLevelHasItsIconAndOtherLevelsShowRed() {
        assertEquals(R.drawable.ic_confirmed_36dp, RecommendationUtils.getRecommendationIcon(RECOMMENDATION_GREEN));
        assertEquals(R.drawable.ic_pc_yellow_battery_notification_24dp,
                RecommendationUtils.getRecommendationIcon(RECOMMENDATION_YELLOW));
        assertEquals(R.drawable.ic_unconfirmed_36dp, RecommendationUtils.getRecommendationIcon(RECOMMENDATION_RED));
        // A level with no icon of its own, such as the memory level, shows the same icon as red.
        assertEquals(R.drawable.ic_unconfirmed_36dp,
                RecommendationUtils.getRecommendationIcon(RecommendationUtils.RECOMMENDATION_MEMORY));
    }

    @Test
    public void listIsSortedByLevelKeepingTheOrderOfEqualLevels() {
        // Sets automatic brightness with no adjustment, a 15-second screen timeout, high-accuracy
        // location and a battery-saver trigger level. Different levels are thus mixed in the list.
        brightness(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, 10, 0);
        Settings.System.putInt(mResolver, Settings.System.SCREEN_OFF_TIMEOUT, 15000);
        Settings.Secure.putInt(mResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        Settings.Global.putInt(mResolver, RecommendationUtils.LOW_POWER_MODE_TRIGGER_LEVEL, 15);

        final List<RecommendationListItem> list = new RecommendationListLoader(mContext).loadInBackground();
        // Only the item types are compared. They are copied into an array so that one string
        // comparison checks the whole order, and a failure prints it.
        final int[] types = new int[list.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = list.get(i).type;
        }
        // 9, 10 and 4 move up behind 0 while the other types stay in ascending order. That is the
        // result of a stable sort by level in which those items rank first.
        assertEquals("[0, 9, 10, 4, 1, 2, 3, 5, 6, 7, 8]", java.util.Arrays.toString(types));
    }
}
