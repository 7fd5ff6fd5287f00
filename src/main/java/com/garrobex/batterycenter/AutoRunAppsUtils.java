package com.garrobex.batterycenter;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.CompoundButton;

import com.garrobex.batterycenter.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** AutoRunAppUtils class defines and manages list of locked or restricted Apps */
public class AutoRunAppsUtils {
    public static String TAG = "AutoRunAppsUtils";

    /**
     * Method names passed to ContentProviderClient.call on the provider with authority
     * com.garrobex.batterycenter. The keys below name the Bundle entries each call reads or
     * writes.
     */
    private static final int APP_AUTO_START_VERSION = 1;
    public static final String CALL_METHOD_GET_APP_AUTO_START_CONFIG = "GET_APP_AUTO_START_CONFIG";
    public static final String CALL_METHOD_SET_APP_AUTO_START_CONFIG = "SET_APP_AUTO_START_CONFIG";
    public static final String CALL_METHOD_GET_APP_AUTO_START_VERSION = "GET_APP_AUTO_START_VERSION";
    private static final String APP_RESTRICTED_KEY = "app_restricted";
    private static final String APP_RESTRICT_RESULT_KEY = "app_restrict_result";
    private static final String APP_AUTO_START_VERSION_KEY = "app_auto_start_version";
    private static final String APP_AUTO_START_SUPPORT_KEY = "app_auto_start_support";

    /** Contains a flag to indicate that user has to be prompted before app restricted*/
    private static boolean sNeedRestrictUserPrompt = true;

    private AutoRunAppsUtils() {
    }

    /**
     * Returns a list of auto start applications
     *
     * @param context
     * @return the list of AppRestrictionEntry composed of Autostart apps
     */
    public static ArrayList<AppRestrictionEntry> getAutoStartAppsList(Context context) {

        // Maps loaded only in a branch that does not run stay null and are still passed to
        // replaceFromMap below.
        Map<String, AppRestrictionEntry> restrictWhiteListAppsMap = null;
        Map<String, AppRestrictionEntry> whiteListAppsMap = null;
        Map<String, AppRestrictionEntry> blackListAppsMap = null;
        Map<String, AppRestrictionEntry> bbAppsWhiteListAppsMap = null;
        ArrayList<AppRestrictionEntry> result = new ArrayList<>();

        // Without Google services, the restrict white list and the white list are loaded.
        // Otherwise only the black list is loaded.
        if (Utils.isGoogleServicesDisabled()) {
            restrictWhiteListAppsMap = Utils.getAppListMap(context,
                    R.array.cn_app_auto_start_restrict_white_list,
                    false, false);
            whiteListAppsMap = Utils.getAppListMap(context,
                    R.array.cn_app_auto_start_white_list,
                    false, true);
        } else {
            // For NonCn case, we allow restrict for any applications that are
            // not part of this black list
            blackListAppsMap =  Utils.getAppListMap(context,
                    R.array.non_cn_app_auto_start_restricted_black_list,
                    true, false);

        }

        // This extra white list is applied only on low-performance devices.
        if (Utils.isDeviceLowPerformance(context)) {
            bbAppsWhiteListAppsMap = Utils.getAppListMap(context, R.array.bb_apps_restrict_white_list,
                    false, false);
        }

        Map<String, AppRestrictionEntry> globalRestrictWhiteListAppsMap = Utils.getAppListMap(context,
                R.array.global_app_auto_start_white_list, false, true);

        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        // These are the choices the user saved. They are applied after the region lists and before
        // every white list.
        Map<String, AppRestrictionEntry> userListAppsMap = databaseHelper.readAutoStartAppUserListMap();


        // Start from every launcher app with default flags, then apply the lists in this order:
        // restrict white list, black list, user choices, white list, global white list,
        // low-performance list. The order is part of the result when two sources hold the same
        // package.
        Map<String, AppRestrictionEntry> autoStartAppsMap = getPackageManagerAppsMap(context);
        Utils.replaceFromMap(autoStartAppsMap, restrictWhiteListAppsMap);
        Utils.replaceFromMap(autoStartAppsMap, blackListAppsMap);
        Utils.replaceFromMap(autoStartAppsMap, userListAppsMap);
        Utils.replaceFromMap(autoStartAppsMap, whiteListAppsMap);
        Utils.replaceFromMap(autoStartAppsMap, globalRestrictWhiteListAppsMap);
        Utils.replaceFromMap(autoStartAppsMap, bbAppsWhiteListAppsMap);

        PackageManager packageManager = context.getPackageManager();

        // Entries whose package PackageManager cannot find are logged and left out, so every
        // returned entry has a name and an icon.
        Iterator<Map.Entry<String, AppRestrictionEntry>> it = autoStartAppsMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, AppRestrictionEntry> pair = it.next();
            try {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(pair.getValue().getPackageName(), 0);
                pair.getValue().setAppName(packageManager.getApplicationLabel(applicationInfo).toString());
                pair.getValue().setIcon(packageManager.getApplicationIcon(applicationInfo));
                result.add(pair.getValue());
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "couldn't get application info for " + pair.getValue().getPackageName());
            }
        }

        // String.compareTo is case-sensitive, so names starting with an uppercase letter sort
        // before lowercase ones.
        result.sort(new Comparator<AppRestrictionEntry>() {
            @Override
            public int compare(AppRestrictionEntry o1, AppRestrictionEntry o2) {
                return o1.getAppName().compareTo(o2.getAppName());
            }
        });

        return result;
    }

    /**
     * Returns Map containing ALL launchable applications available in device such that every package in the
     * map has isRestrictionLocked false and isPackageRestricted true only when Google services are disabled.
     *
     * @param context
     * @return Map containing AppRestrictionEntry corresponding to ALL launchable applications installed.
     */
    private static Map<String, AppRestrictionEntry> getPackageManagerAppsMap(Context context) {

        // The map is keyed by package name, so an app with several launcher activities yields a
        // single entry.
        Map<String, AppRestrictionEntry> resultMap = new TreeMap<>();

        PackageManager packageManger = context.getPackageManager();

        // Create a new Intent with CATEGORY_LAUNCHER so that only those apps returned by
        // PackageManager and installed/launched via Launcher icon.
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> packageList = packageManger.queryIntentActivities(mainIntent, 0);

        // Without Google services every launchable app starts restricted. Hidden is always false
        // here.
        boolean default_restriction = false, default_hidden = false;
        if (Utils.isGoogleServicesDisabled()) {
            default_restriction = true;
        }

        for (ResolveInfo resolveInfo : packageList) {
            ApplicationInfo applicationInfo = resolveInfo.activityInfo.applicationInfo;

            resultMap.put(applicationInfo.packageName, new AppRestrictionEntry(applicationInfo.packageName,
                    default_restriction, default_hidden));

        }
        return resultMap;
    }

    /**
     * This will do best effort to sync the value of 'application restricted' setting
     * between the CPM content provider and the auto start list
     *
     * @param context
     */
    public static boolean syncAppRestricted(final Context context) {
        // The work runs on its own thread because it builds the whole list and makes provider
        // calls per app. The true return only means the thread was started, not that the sync
        // finished.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<AppRestrictionEntry> autoStartAppsList = getAutoStartAppsList(context);

                // Nothing is pushed when the provider reports no auto-start support.
                if (isAppAutoStartSupported(context)) {
                    Log.d(TAG, "Syncing application restriction");
                    for (AppRestrictionEntry entry : autoStartAppsList) {
                        // A set call is made only for packages whose provider value differs from
                        // the computed list. Setting restricted also stops the app.
                        if (isAppAutoStartRestricted(context, entry.getPackageName()) != entry.isPackageRestricted()) {
                            setAppAutoStartRestricted(context, entry.getPackageName(), entry.isPackageRestricted());
                        }
                    }
                    Log.d(TAG, "SyncAppRestricted finished");
                }

            }
        }).start();
        return true;
    }

    /**
     * This will be called from UI to set AppRestricted
     * It will call {@link #setAppAutoStartRestrictedWithCheck} if needed in order to
     * prompt user when app will be disable
     *
     * @param context
     * @param packageName         packageName of the app to be set (un)restricted
     * @param restricted          true if restricted, else false
     * @param compoundButton      compound button that will be used as temporary indicator of
     *                            next application status until user confirm (if required)
     */
    public static void setAppRestricted(Context context, String packageName,
                                           Boolean restricted, CompoundButton compoundButton) {
        // The prompt path asks for confirmation only when restricting. Lifting a restriction is
        // applied at once in both branches.
        DatabaseHelper.getInstance(context).insertAutoRunApp(packageName, restricted);
        if(isRestrictUserPromptNeeded()) {
            setAppAutoStartRestrictedWithCheck(context, packageName, restricted, compoundButton);
        }
        else {
            setAppAutoStartRestricted(context, packageName, restricted);
        }
    }

    /**
     * The list resource is reloaded on every call.
     */
    public static boolean isInExclusiveList(Context context, String packageName) {
        Map<String, AppRestrictionEntry> exclusiveListAppsMap = Utils.getAppListMap(context,
                    R.array.global_not_show_foreground_notification_list, false, true);

        if (exclusiveListAppsMap.containsKey(packageName)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This is to check whether a requested application is not allow to run in background
     *
     * @param context
     * @param packageName
     * @return true if the app is restricted or locked, false if not present in list or not locked or restricted
     */
    public static boolean isLockedOrRestrictedInAutoStartList(Context context, String packageName) {
        // The full list is built on every call. A package that is not in it, because it is not
        // launchable or not found, gives false.
        boolean appRestricted = false;

        List<AppRestrictionEntry> autoStartAppsList = getAutoStartAppsList(context);

        for (AppRestrictionEntry appRestrictionEntry : autoStartAppsList) {
            if (appRestrictionEntry.getPackageName().equals(packageName)) {
                if (appRestrictionEntry.isRestrictionLocked() || appRestrictionEntry.isPackageRestricted()) {
                    appRestricted = true;
                }
                break;
            }
        }

        return appRestricted;
    }

    /**
     * This to check if CPM supports auto start settings
     * @param context
     * @return true if CPM contains auto start settings, else false
     */
    public static boolean isAppAutoStartSupported(Context context) {
        // Any exception, including a null result Bundle, yields false. The client is closed in
        // every path.
        ContentProviderClient cpmClient = null;
        Boolean isSupported = false;
        try {
            cpmClient = context.getContentResolver().
                    acquireContentProviderClient("com.garrobex.batterycenter");

            if (null == cpmClient) {
                return false;
            }

            // A missing support key reads as false.
            Bundle resultBundle = cpmClient.call(CALL_METHOD_GET_APP_AUTO_START_VERSION, null, null);
            isSupported = resultBundle.getBoolean(APP_AUTO_START_SUPPORT_KEY);
        } catch (Exception e) {
            Log.e(TAG, "Failed to get application auto start version");
        } finally {
            if (cpmClient != null) {
                cpmClient.close();
            }
        }
        return isSupported;
    }

    /**
     * This is to query the CPM manager to see if an application is restricted
     *
     * @param context
     * @param packagename
     * @return true if the app is restricted, otherwise return false
     */
    public static boolean isAppAutoStartRestricted(Context context, String packagename) {
        // Failures, a missing client and a missing key all read as unrestricted.
        Boolean isRestricted = false;

        ContentProviderClient cpmClient = null;

        Bundle args = new Bundle();
        try {
            cpmClient = context.getContentResolver().
                    acquireContentProviderClient("com.garrobex.batterycenter");

            if (null == cpmClient) {
                return isRestricted;
            }
            args.putString("package_name", packagename);
            Bundle resultBundle =
                    cpmClient.call(CALL_METHOD_GET_APP_AUTO_START_CONFIG, null, args);
            isRestricted = resultBundle.getBoolean(APP_RESTRICTED_KEY);
        } catch (Exception e) {
            Log.e(TAG, "Failed to get application auto start restriction value");
        } finally {
            if (cpmClient != null) {
                cpmClient.close();
            }
        }
        return isRestricted;
    }

    /**
     * This would set a certain info about the app with the CPM manager
     *
     * @param context
     * @param packagename
     * @param isRestricted is true if application should be restricted, otherwise false
     * @return true if succeeded, else false
     */
    public static boolean setAppAutoStartRestricted(Context context,
                                                    String packagename, boolean isRestricted) {
        Boolean result = false;
        ContentProviderClient cpmClient = null;
        Bundle args = new Bundle();
        try {
            cpmClient = context.getContentResolver().
                    acquireContentProviderClient("com.garrobex.batterycenter");

            if (null == cpmClient) {
                return result;
            }
            args.putString("package_name", packagename);
            args.putBoolean(APP_RESTRICTED_KEY, isRestricted);

            Bundle resultBundle =
                    cpmClient.call(CALL_METHOD_SET_APP_AUTO_START_CONFIG, null, args);

            // The provider can refuse the change. On refusal the database gets the opposite value,
            // so the stored choice matches the state that stayed in effect. On a successful
            // restrict, the running app is stopped.
            result = resultBundle.getBoolean(APP_RESTRICT_RESULT_KEY);
            if ((isRestricted) & result) {
                Utils.stopApp(context, packagename);
            } else if (!result) {
                DatabaseHelper.getInstance(context).insertAutoRunApp(packagename, !isRestricted);
                Log.w(TAG, "application: " + packagename + " is not allowed to be set to restricted: " + isRestricted);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to set application auto start restriction");
        } finally {
            if (cpmClient != null) {
                cpmClient.close();
            }
        }
        return result;
    }

    /**
     * Display prompt to user for his confirmation before actually set the app restricted
     *
     * @param context
     * @param packagename
     * @param isRestricted is true if application should be restricted, otherwise false
     * @param compoundButton: used to set revert state of button if user cancel disabling
     */
    private static void setAppAutoStartRestrictedWithCheck(Context context,
                                                           final String packagename, final boolean isRestricted,
                                                           final CompoundButton compoundButton) {
        // Only restricting asks for confirmation. Lifting a restriction is applied directly.
        if (isRestricted) {
            // Popup to ask user confirmation
            Resources resource = context.getResources();
            final AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.customAlertDialogStyle).create();
            alertDialog.setTitle(resource.getString(R.string.auto_run_confirmation_title));
            alertDialog.setMessage(resource.getString(R.string.auto_run_confirmation_description));

            // The dialog is not cancelable, so it closes only through one of the two buttons.
            // Either the switch is reverted or the change is applied.
            alertDialog.setCancelable(false);

            // Cancel button
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, resource.getString(
                    R.string.auto_run_confirmation_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (compoundButton != null) {
                                // The switch shows unrestricted as checked, so checking it with
                                // isRestricted restores the state before the toggle. That change
                                // fires the switch listener again, which requests the unrestricted
                                // value.
                                compoundButton.setChecked(isRestricted);
                            }
                        }
                    });
            // OK button
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, resource.getString(
                    R.string.auto_run_confirmation_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // After one confirmation, no further prompts are shown until
                            // setRestrictUserPrompt(true) is called again.
                            setRestrictUserPrompt(false);
                            setAppAutoStartRestricted(context, packagename, isRestricted);
                        }
                    });

            alertDialog.show();
        } else {
            setAppAutoStartRestricted(context, packagename, isRestricted);
        }
    }

    /**
     * This is read by setAppRestricted from the switch listener. The list activity turns it on in
     * onStart and off in onStop.
     */
    public static void setRestrictUserPrompt(boolean needRestrictUserPrompt) {
        sNeedRestrictUserPrompt = needRestrictUserPrompt;
    }

    private static boolean isRestrictUserPromptNeeded() {
        return sNeedRestrictUserPrompt;
    }
}
