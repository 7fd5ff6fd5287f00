/*
 * Immutable row of the recommendation list: type id, label, description and recommended level,
 * which the loader sorts on and the adapter maps to an icon.
 */
package com.garrobex.batterycenter;

public class RecommendationListItem {
    public final int type;
    public final String label;
    public final String description;
    public final int recommended;

    public RecommendationListItem(int type, String label, String description, int
            recommended) {
        this.type = type;
        this.label = label;
        this.description = description;
        this.recommended = recommended;
    }
}
