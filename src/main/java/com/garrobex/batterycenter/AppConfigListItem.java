/*
 * Immutable row data for one configured app: package name and user id identify it, icon and label
 * come from app info, and level is the display text for its battery level.
 */
package com.garrobex.batterycenter;

import android.graphics.drawable.Drawable;

public class AppConfigListItem {
    public final String packageName;
    public final long userId;
    public final String label;
    public final Drawable icon;
    public final String level;
    public final boolean enabled;
    public AppConfigListItem(String packageName, long userId, Drawable icon, String label,
                             String level, boolean enabled){
        this.packageName = packageName;
        this.userId = userId;
        this.label = label;
        this.icon = icon;
        this.level = level;
        this.enabled = enabled;
    }
}
