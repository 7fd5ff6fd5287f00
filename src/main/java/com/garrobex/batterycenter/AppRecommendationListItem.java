package com.garrobex.batterycenter;

import android.graphics.drawable.Drawable;

/**
 * Immutable row for an app with stored recommendations. userId is the user serial number and
 * count the number of recommendations for the package and user.
 */
public class AppRecommendationListItem {
    public final String packageName;
    public final long userId;
    public final Drawable icon;
    public final String label;
    public final Drawable indicator;
    public final int count;

    /**
     * The warning drawable is accepted as AppConfigListLoader passes it, but no row shows it.
     */
    public AppRecommendationListItem(String packageName, long userId, Drawable icon, String label,
            Drawable warning, Drawable indicator, int count) {
        this.packageName = packageName;
        this.userId = userId;
        this.icon = icon;
        this.label = label;
        this.indicator = indicator;
        this.count = count;
    }
}
