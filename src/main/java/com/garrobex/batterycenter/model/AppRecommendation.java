/*
 * A timestamped recommendation about one package's setup; the three-argument constructor takes a
 * new id and the current time from HistoricItem, while the five-argument one restores a stored id
 * and timestamp.
 */
package com.garrobex.batterycenter.model;

/**
 * App recommendation
 */
public class AppRecommendation extends HistoricItem {

    public static final int TYPE_APP_CONFIGURATION = 0x01;

    public final String packageName;
    public final int type;
    public long userId;

    public AppRecommendation (int type, String packageName, long userId) {
        this.packageName = packageName;
        this.type = type;
        this.userId = userId;
    }

    public AppRecommendation (long id, long timestamp, int type, String packageName, long userId) {
        super(id, timestamp);
        this.packageName = packageName;
        this.type = type;
        this.userId = userId;
    }

}
