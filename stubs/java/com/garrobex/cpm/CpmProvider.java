// Stand-in for the device's power manager content provider (CPM). See README.md, "Stand-ins".
package com.garrobex.cpm;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the device's power manager content provider ("CPM", authority
 * com.garrobex.batterycenter). It keeps the app power profiles it is given, keyed by package and
 * user, and each package's auto-start restriction. Like the device, it refuses to restrict a
 * system app. The device registers it; the app's manifest does not declare it.
 */
public class CpmProvider extends ContentProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://com.garrobex.batterycenter");
    private static final String[] COLUMNS = {"package_name", "user_id", "basic_level",
            "advanced_mode", "enabled", "brightness_modifier", "resolution_modifier",
            "framerate_modifier"};

    private final Map<String, Bundle> mAppConfigs = new LinkedHashMap<>();
    private final Map<String, Boolean> mAutoStartRestricted = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    private static String key(Bundle extras) {
        return extras.getString("package_name") + "/" + extras.getLong("user_id");
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        final MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (Bundle config : mAppConfigs.values()) {
            cursor.addRow(new Object[] {config.getString("package_name"),
                    config.getLong("user_id"), config.getInt("basic_level"),
                    config.getBoolean("advanced_mode") ? 1 : 0, config.getBoolean("enabled") ? 1 : 0,
                    config.getFloat("brightness_modifier"), config.getFloat("resolution_modifier"),
                    config.getInt("framerate_modifier")});
        }
        return cursor;
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        final Bundle result = new Bundle();
        switch (method) {
            case "GET_APP_CONFIG":
                final Bundle config = mAppConfigs.get(key(extras));
                return config == null ? null : new Bundle(config);
            case "SET_APP_CONFIG":
                mAppConfigs.put(key(extras), new Bundle(extras));
                getContext().getContentResolver().notifyChange(CONTENT_URI, null);
                return result;
            case "DELETE_APP_CONFIG":
                mAppConfigs.remove(key(extras));
                getContext().getContentResolver().notifyChange(CONTENT_URI, null);
                return result;
            case "GET_APP_AUTO_START_VERSION":
                result.putBoolean("app_auto_start_support", true);
                result.putInt("app_auto_start_version", 1);
                return result;
            case "GET_APP_AUTO_START_CONFIG":
                result.putBoolean("app_restricted",
                        Boolean.TRUE.equals(mAutoStartRestricted.get(extras.getString("package_name"))));
                return result;
            case "SET_APP_AUTO_START_CONFIG":
                final String packageName = extras.getString("package_name");
                final boolean restricted = extras.getBoolean("app_restricted");
                final boolean allowed = !restricted || !isSystemApp(packageName);
                if (allowed) {
                    mAutoStartRestricted.put(packageName, restricted);
                }
                result.putBoolean("app_restrict_result", allowed);
                return result;
            default:
                return null;
        }
    }

    private boolean isSystemApp(String packageName) {
        try {
            final ApplicationInfo info = getContext().getPackageManager()
                    .getApplicationInfo(packageName, 0);
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
