package com.garrobex.batterycenter;

import android.graphics.drawable.Drawable;

/**
 * Auto-start state of one package: whether it is restricted from starting on its own, and whether
 * that choice is locked so the user cannot change it. Name and icon are filled in for display.
 */
public class AppRestrictionEntry {
    private final String mPackageName;
    private boolean mPackageRestricted;
    private final boolean mRestrictionLocked;
    private String mAppName;
    private Drawable mIcon;

    public AppRestrictionEntry(String packageName, boolean restricted, boolean locked) {
        mPackageName = packageName;
        mPackageRestricted = restricted;
        mRestrictionLocked = locked;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public boolean isPackageRestricted() {
        return mPackageRestricted;
    }

    public void setPackageRestricted(boolean restricted) {
        mPackageRestricted = restricted;
    }

    public boolean isRestrictionLocked() {
        return mRestrictionLocked;
    }

    public String getAppName() {
        return mAppName;
    }

    public void setAppName(String appName) {
        mAppName = appName;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }
}
