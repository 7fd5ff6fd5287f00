package com.garrobex.batterycenter;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The device's wallpaper service, in place of Robolectric's shadow, which needs a class that
 * android-all 15 lacks. A static image is set unless a live wallpaper is given.
 */
@Implements(WallpaperManager.class)
public class DeviceWallpaper {
    public static WallpaperInfo sLiveWallpaper;

    @Implementation
    protected WallpaperInfo getWallpaperInfo() {
        return sLiveWallpaper;
    }

    @Resetter
    public static void reset() {
        sLiveWallpaper = null;
    }
}
