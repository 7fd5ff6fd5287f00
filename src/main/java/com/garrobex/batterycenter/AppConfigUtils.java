/*
 * Produces AppConfig objects, each carrying a package, user, basic level, advanced and enabled
 * flags plus brightness, resolution and framerate modifiers, and moves them to and from a content
 * provider. Two paths read one of three XML battery modes, picked by basic level, from the
 * attributes of a <battery-mode> tag; the UI path also turns a resolution-adjustment index into a
 * ratio taken from getSupportedResolutionModifiers. The string constants serve as Bundle keys,
 * cursor column names and XML attribute names alike, so setAppConfig writes exactly the keys
 * getAppConfig(Bundle) reads. Provider access goes through call() with one of three method names,
 * or through a whole-table query; the client or cursor is closed in finally, and failures are
 * logged rather than thrown.
 */
package com.garrobex.batterycenter;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.garrobex.batterycenter.model.AppConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppConfigUtils {
    // log tag
    private static final String TAG = "AppConfigUtils";

    /**
     * Read as an integer attribute of <battery-mode>, not as a tag.
     */
    private static final String TAG_RESOLUTION_ADJUSTMENT = "resolution-adjustment";
    private static final String TAG_BATTERY_MODE = "battery-mode";

    /**
     * Indexed directly by basicLevel, so only 0, 1 and 2 are valid; any other value throws
     * ArrayIndexOutOfBoundsException in both XML-reading methods, before their try blocks.
     */
    private static final int[] BASIC_MODES = {R.xml.performance_mode, R.xml.balanced_mode, R.xml.battery_saving_mode};

    public static final String AUTHORITY = "com.garrobex.batterycenter";
    /**
     * Bare content URI for AUTHORITY with no path segment; getAppConfigList queries it for every
     * row.
     */
    public static final Uri CONTENT_URI = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).build();

    // fields in provider
    public static final String PACKAGE_NAME = "package_name";
    /**
     * Each name doubles as a Bundle key for the provider calls and as a column name read by
     * getAppConfig(Cursor); the three modifier names are also XML attribute names.
     */
    public static final String USER_ID = "user_id";
    public static final String ADVANCED_MODE = "advanced_mode";
    public static final String BASIC_LEVEL = "basic_level";
    public static final String ENABLED = "enabled";
    public static final String BRIGHTNESS_MODIFIER = "brightness_modifier";
    public static final String RESOLUTION_MODIFIER = "resolution_modifier";
    public static final String FRAMERATE_MODIFIER = "framerate_modifier";

    // default modifier values
    private static final float BRIGHTNESS_DEFAULT = 1.0f;
    /**
     * Used when a <battery-mode> attribute is absent; RESOLUTION_DEFAULT also marks resolution as
     * unchanged and is always the first entry returned by getSupportedResolutionModifiers.
     */
    private static final float RESOLUTION_DEFAULT = 1.0f;
    private static final int FRAMERATE_DEFAULT = 0;

    // content provider method names
    public static final String CALL_METHOD_GET_APP_CONFIG = "GET_APP_CONFIG";
    /**
     * These strings, with CALL_METHOD_GET_APP_CONFIG above, are the method argument given to
     * ContentProviderClient.call, so they must match what the provider under AUTHORITY expects.
     */
    public static final String CALL_METHOD_SET_APP_CONFIG = "SET_APP_CONFIG";
    public static final String CALL_METHOD_DELETE_APP_CONFIG = "DELETE_APP_CONFIG";


    private AppConfigUtils() {
        // prevents instantiation of this class
    }

    /**
     * Get AppConfig corresponding to basic level/mode.
     */
    public static AppConfig getAppConfig(Context context, String packageName, long userId, int basicLevel, boolean enabled) {
        Resources res = context.getResources();
        // Created before try, so a bad basicLevel throws straight to the caller; once created, the
        // parser is closed by finally on every path.
        XmlResourceParser parser = res.getXml(BASIC_MODES[basicLevel]);
        try {
            // A freshly opened resource parser is expected to sit at START_DOCUMENT; anything else
            // is treated as a bad resource and yields null.
            if (parser.getEventType() != XmlPullParser.START_DOCUMENT) {
                Log.e(TAG, "Expected start of document");
                return null;
            }
            // next() leaves START_DOCUMENT for the first event, then nextTag() moves on to the
            // following start or end tag, skipping whitespace; that tag is the one that must be
            // <battery-mode>, and nextTag() throws XmlPullParserException if it meets other text
            // first.
            parser.next();
            parser.nextTag();
            float resolutionModifier;
            int framerateModifier;
            float brightnessModifier;
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals(TAG_BATTERY_MODE)) {
                //for game app, don't do resolution changes
                resolutionModifier = !Utils.isGame(context, packageName)
                        ? parser.getAttributeFloatValue(null, RESOLUTION_MODIFIER, RESOLUTION_DEFAULT)
                        : RESOLUTION_DEFAULT;
                // getAttributeIntValue and getAttributeFloatValue return the given default when
                // the attribute is missing, so a bare <battery-mode> gives brightness 1.0,
                // resolution 1.0 and framerate 0.
                framerateModifier = parser.getAttributeIntValue(null, FRAMERATE_MODIFIER, FRAMERATE_DEFAULT);
                brightnessModifier = parser.getAttributeFloatValue(null, BRIGHTNESS_MODIFIER, BRIGHTNESS_DEFAULT);
                // advancedMode is always false here because the values come from a basic level;
                // the enabled flag is passed through from the caller.
                return new AppConfig(packageName, userId, basicLevel, false, enabled, brightnessModifier, resolutionModifier, framerateModifier);
            } else {
                Log.e(TAG, "Expected <battery-mode>");
                return null;
            }
        } catch (XmlPullParserException ex) {
            // Both catch branches only log; control then reaches the null return below, after
            // finally has closed the parser.
            Log.e(TAG, "failed to save basic settings due to invalid configuration " + ex);
        } catch (IOException ex) {
            Log.e(TAG, "failed to save basic settings due to invalid configuration " + ex);
        } finally {
            parser.close();
        }
        return null;
    }

    /**
     * Returns the resolution ratios the display can use. RESOLUTION_DEFAULT always comes first;
     * unless the package is blacklisted, each resource width below the display's shorter side and
     * at least half of it follows, divided by that side, in resource order. Example: a 1080x2340
     * screen gives displayWidth 1080 and a lower limit of 540. Widths 720, 900, 1080 and 480 yield
     * 720/1080 = 0.667 and 900/1080 = 0.833, while 1080 (not smaller) and 480 (below 540) are
     * dropped, giving [1.0, 0.667, 0.833]. The Boolean is unboxed at the check, so null throws
     * NullPointerException.
     */
    public static float[] getSupportedResolutionModifiers(Context context, Boolean isResolutionBlacklisted) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // getRealSize reports the full screen size in the current orientation, so taking the
        // minimum below gives the same short side in portrait and landscape.
        display.getRealSize(size);

        //we want to always use the display width
        int displayWidth = Math.min(size.x, size.y);
        //add the default resolution modifier (which is the display resolution)
        List<Float> supportedModifiers = new ArrayList<>();
        supportedModifiers.add(RESOLUTION_DEFAULT);

        int[] frameWidths = context.getResources().getIntArray(R.array.resolution_supported_widths);
        if (!isResolutionBlacklisted){
            //add all other modifiers
            //the resolution modifier is the ratio between two widths
            //the supported frame widths are loaded from resources
            //exclude frame widths which are bigger than display width
            //exclude super-low resolution modifier (lower than the half of real display resolution)
            for (int i = 0; i < frameWidths.length; i++){
                // displayWidth/2 is integer division, so an odd width of 1081 gives a lower limit
                // of 540.
                if ((frameWidths[i] < displayWidth) && (frameWidths[i] >= displayWidth/2)){
                    float modifier = (float)(frameWidths[i]) / displayWidth;
                    supportedModifiers.add(modifier);
                }
            }
        }

        // Copies the boxed list into a primitive array and keeps its order, which is the index
        // meaning used by the UI getAppConfig.
        float[] supportedModifiersArray = new float[supportedModifiers.size()];
        for (int i = 0; i < supportedModifiers.size(); i++) {
            supportedModifiersArray[i] = supportedModifiers.get(i);
        }
        return supportedModifiersArray;
    }

    /**
     * Get AppConfig corresponding to basic level/mode (UI version).
     */
    public static AppConfig getAppConfig(Context context, AppConfig appConfig, int basicLevel) {
        // Unlike the overload above, this fills in and returns the caller's appConfig, and only
        // after <battery-mode> is found. The package, user, advancedMode and enabled fields are
        // never written.
        Resources res = context.getResources();
        XmlResourceParser parser = res.getXml(BASIC_MODES[basicLevel]);
        try {
            if (parser.getEventType() != XmlPullParser.START_DOCUMENT) {
                Log.e(TAG, "Expected start of document");
                return null;
            }
            parser.next();
            parser.nextTag();
            float resolutionModifier;
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals(TAG_BATTERY_MODE)) {
                // Computed before the game check, so it runs on every call; a blacklisted package
                // gets only [1.0], which maps every non-negative adjustment index to
                // RESOLUTION_DEFAULT.
                float[] supportedModifiers = getSupportedResolutionModifiers(context,Utils.isAppResolutionBlacklisted(context, appConfig.packageName));
                //only game apps get resolution adjustments
                if (!Utils.isGame(context, appConfig.packageName)) {
                    // For non-game packages the resolution-adjustment attribute is not read at
                    // all.
                    resolutionModifier = RESOLUTION_DEFAULT;
                }
                else {
                    // The attribute is an index into the supported list, not a ratio: with [1.0,
                    // 0.667, 0.833], value 1 picks 0.667, and value 5 is past the end, so it falls
                    // to the last entry, 0.833.
                    int resolutionAdjustment = parser.getAttributeIntValue(null, TAG_RESOLUTION_ADJUSTMENT, 0);
                    //translate resolution adjustment level (index) to the actual modifier
                    if (resolutionAdjustment == 0)
                        resolutionModifier = RESOLUTION_DEFAULT;
                    else if (resolutionAdjustment < supportedModifiers.length) {
                        resolutionModifier = supportedModifiers[resolutionAdjustment];
                    }
                    else { //configuration not supported on the platform - resolution too high
                        // The clamp picks the last entry in resource order, which is not
                        // necessarily the smallest ratio.
                        resolutionModifier = supportedModifiers[supportedModifiers.length - 1];
                    }
                }
                appConfig.resolutionModifier = resolutionModifier;
                appConfig.framerateModifier = parser.getAttributeIntValue(null, FRAMERATE_MODIFIER, FRAMERATE_DEFAULT);
                appConfig.brightnessModifier = parser.getAttributeFloatValue(null, BRIGHTNESS_MODIFIER, BRIGHTNESS_DEFAULT);
                appConfig.basicLevel = basicLevel;
                return appConfig;
            } else {
                Log.e(TAG, "Expected <battery-mode>");
                return null;
            }
        } catch (XmlPullParserException ex) {
            Log.e(TAG, "failed to save basic settings due to invalid configuration " + ex);
        } catch (IOException ex) {
            Log.e(TAG, "failed to save basic settings due to invalid configuration " + ex);
        } finally {
            parser.close();
        }
        return null;
    }

    /**
     * Get AppConfig from a bundle
     * @return appConfig
     */
    public static AppConfig getAppConfig(Bundle bundle) {
        // Missing keys fall back to Bundle defaults: a null package, 0 for numbers and false for
        // flags, so an absent modifier becomes 0.0 rather than the 1.0 XML default.
        return new AppConfig(bundle.getString(AppConfigUtils.PACKAGE_NAME),
                bundle.getLong(AppConfigUtils.USER_ID),
                bundle.getInt(AppConfigUtils.BASIC_LEVEL),
                bundle.getBoolean(AppConfigUtils.ADVANCED_MODE),
                bundle.getBoolean(AppConfigUtils.ENABLED),
                bundle.getFloat(AppConfigUtils.BRIGHTNESS_MODIFIER),
                bundle.getFloat(AppConfigUtils.RESOLUTION_MODIFIER),
                bundle.getInt(AppConfigUtils.FRAMERATE_MODIFIER));
    }

    /**
     * Get AppConfig from Cursor
     * @return appConfig
     */
    public static AppConfig getAppConfig(Cursor cursor) {
        // Reads the row the cursor currently points at, so the caller must position it first; the
        // two flags are stored as integers, and only the value 1 reads as true.
        return new AppConfig(cursor.getString(cursor.getColumnIndex(AppConfigUtils.PACKAGE_NAME)),
                cursor.getLong(cursor.getColumnIndex(AppConfigUtils.USER_ID)),
                cursor.getInt(cursor.getColumnIndex(AppConfigUtils.BASIC_LEVEL)),
                cursor.getInt(cursor.getColumnIndex(AppConfigUtils.ADVANCED_MODE)) == 1,
                cursor.getInt(cursor.getColumnIndex(AppConfigUtils.ENABLED)) == 1,
                cursor.getFloat(cursor.getColumnIndex(AppConfigUtils.BRIGHTNESS_MODIFIER)),
                cursor.getFloat(cursor.getColumnIndex(AppConfigUtils.RESOLUTION_MODIFIER)),
                cursor.getInt(cursor.getColumnIndex(AppConfigUtils.FRAMERATE_MODIFIER)));
    }

    /**
     * Get all the AppConfig in AppConfig table of provider
     * @return list of appConfig
     */
    public static List<AppConfig> getAppConfigList(Context context) {
        List<AppConfig> appConfigList = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Null projection and selection ask for every column of every row; a null cursor or
            // any failure while reading is caught below, which keeps the entries added so far,
            // possibly none.
            cursor = context.getContentResolver().query(AppConfigUtils.CONTENT_URI, null, null, null, null);
            while (cursor.moveToNext()) {
                appConfigList.add(getAppConfig(cursor));
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get app config list: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return appConfigList;
    }

    /**
     * Get AppConfig of a specific package name and user id
     * @return appConfig
     */
    public static AppConfig getAppConfig(Context context, String packageName, long userId) {
        AppConfig appConfig = null;
        Bundle contentValues = new Bundle();
        contentValues.putString(PACKAGE_NAME, packageName);
        contentValues.putLong(USER_ID, userId);
        ContentProviderClient providerClient = null;
        try {
            providerClient = context.getContentResolver().acquireContentProviderClient(AUTHORITY);
            if (providerClient == null) {
                // With no provider for AUTHORITY this returns null without calling; finally still
                // runs but has nothing to close.
                return appConfig;
            }
            // The reply Bundle is decoded with the same keys setAppConfig writes; a null reply
            // leaves the result null.
            Bundle result = providerClient.call(CALL_METHOD_GET_APP_CONFIG, null, contentValues);
            if (result != null) {
                appConfig = getAppConfig(result);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get app config: ("+ packageName + "," + userId + ") " + e);
        } finally {
            if (providerClient != null) {
                providerClient.close();
            }
        }
        return appConfig;
    }

    /**
     * Set AppConfig with specified contents
     * @return true if success
     */
    public static boolean setAppConfig(Context context, AppConfig appConfig) {
        Bundle contentValues = new Bundle();
        contentValues.putLong(USER_ID, appConfig.userId);
        contentValues.putString(PACKAGE_NAME, appConfig.packageName);
        contentValues.putInt(BASIC_LEVEL, appConfig.basicLevel);
        contentValues.putBoolean(ADVANCED_MODE, appConfig.advancedMode);
        contentValues.putBoolean(ENABLED, appConfig.enabled);
        contentValues.putFloat(BRIGHTNESS_MODIFIER, appConfig.brightnessModifier);
        contentValues.putFloat(RESOLUTION_MODIFIER, appConfig.resolutionModifier);
        contentValues.putInt(FRAMERATE_MODIFIER, appConfig.framerateModifier);

        ContentProviderClient providerClient = null;
        try {
            providerClient = context.getContentResolver().acquireContentProviderClient(AUTHORITY);
            if (providerClient == null) {
                return false;
            }
            // The returned Bundle is ignored, so true only means the call completed without
            // throwing.
            providerClient.call(CALL_METHOD_SET_APP_CONFIG, null, contentValues);
        } catch (Exception e) {
            Log.e(TAG, "Failed to set app config: (" + appConfig.packageName + "," + appConfig.userId + ") " + e);
            return false;
        } finally {
            if (providerClient != null) {
                providerClient.close();
            }
        }
        return true;
    }

    /**
     * Delete AppConfig in content provider
     * @return true if success
     */
    public static boolean deleteAppConfig(Context context, AppConfig appConfig) {
        // Only the user id and package name are sent, so those two alone identify the entry to
        // delete.
        Bundle contentValues = new Bundle();
        contentValues.putLong(USER_ID, appConfig.userId);
        contentValues.putString(PACKAGE_NAME, appConfig.packageName);
        ContentProviderClient providerClient = null;
        try {
            providerClient = context.getContentResolver().acquireContentProviderClient(AUTHORITY);
            if (providerClient == null) {
                return false;
            }
            providerClient.call(CALL_METHOD_DELETE_APP_CONFIG, null, contentValues);
        } catch (Exception e) {
            Log.e(TAG, "Failed to delete app config: (" + appConfig.packageName + "," + appConfig.userId + ") " + e);
            return false;
        } finally {
            if (providerClient != null) {
                providerClient.close();
            }
        }
        return true;
    }
}
