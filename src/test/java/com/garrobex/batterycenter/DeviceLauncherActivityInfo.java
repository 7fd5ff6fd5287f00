package com.garrobex.batterycenter;

import android.content.pm.LauncherActivityInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * A launcher activity's label as the device gives it: Robolectric's ICU trims every label to
 * nothing, so the platform's code falls back to the package name.
 */
@Implements(LauncherActivityInfo.class)
public class DeviceLauncherActivityInfo {
    @RealObject
    private LauncherActivityInfo mRealObject;

    @Implementation
    protected CharSequence getLabel() {
        return mRealObject.getActivityInfo().loadLabel(RuntimeEnvironment.getApplication().getPackageManager());
    }
}
