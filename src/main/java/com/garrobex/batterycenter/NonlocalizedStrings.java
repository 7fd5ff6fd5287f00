package com.garrobex.batterycenter;

/**
 * Class to hold various non-localized strings that are constants for the BatteryCenter application.
 *
 */
public final class NonlocalizedStrings {


    /**
     * Private constructor so this class cannot be instantiated.
     */
    private NonlocalizedStrings() {

    }


    /**
     * Name of file in which various shared preferences are to be stored.
     */
    public static final String SHARED_PREFERENCES_FILE = "prefs";

    /**
     * Intent extra with the info for the active recommendation.
     */
    public static final String EXTRA_RECOMMENDATION_INFO = "com.garrobex.batterycenter.RECOMMENDATION_INFO";

    /**
     * Intent extra with the type of recommendation found.
     */
    public static final String EXTRA_RECOMMENDATION_TYPE = "com.garrobex.batterycenter.RECOMMENDATION_TYPE";

    /**
     * Action for a Broadcast Intent used to notify that the recommendations have changed.
     */
    public static final String ACTION_RECOMMENDATIONS_CHANGED = "com.garrobex.batterycenter.RECOMMENDATIONS_CHANGED";



    /**
     * Keys are prefixed with the package name to keep them apart from extras used by other
     * applications.
     */
    public static final String EXTRA_RECOMMENDATION_RECOMMENDED = "com.garrobex.batterycenter.RECOMMENDATION_RECOMMENDED";
    /**
     * Unlike the other extras, this key has no package prefix. Senders and readers must use the
     * same bare name.
     */
    public static final String EXTRA_MAX_CHARGING_CURRENT = "max_charging_current";
    public static final String EXTRA_RECOMMENDATION_TITLE = "com.garrobex.batterycenter.RECOMMENDATION_TITLE";
    public static final String EXTRA_RECOMMENDATION_DESCRIPTION = "com.garrobex.batterycenter.RECOMMENDATION_DESCRIPTION";
    public static final String EXTRA_RECOMMENDATION_INTENT = "com.garrobex.batterycenter.RECOMMENDATION_INTENT";

    /**
     * The user id travels as an extra under this key, and the reader must use the same constant.
     */
    public static final String EXTRA_USER_ID = "com.garrobex.batterycenter.EXTRA_USER_ID";

    /*
    * Private action string.
    */
    public final static String POWER_SAVE_WHITELIST_CHANGED= "android.os.action.POWER_SAVE_WHITELIST_CHANGED";

    /*
     *Private action string.
     */
    public final static String RECOMMENDATION_LIST_CHANGED = "com.garrobex.batterycenter.RECOMMENDATION_LIST_CHANGED";

    /*
     * Private intent extra string
     */
    public final static String EXTRA_PACKAGE_NAME = "com.garrobex.batterycenter.EXTRA_PACKAGE_NAME";
}
