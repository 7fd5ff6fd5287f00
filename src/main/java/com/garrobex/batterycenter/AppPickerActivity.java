/*
 * The list is built once in onCreate by gathering the launcher activities of every profile into
 * one list. That list is shared by the adapter, which binds each row's badged icon and label, and
 * the click listener, which turns a position back into its entry. A tap sets the result and
 * finishes, so the caller gets exactly one answer.
 */
package com.garrobex.batterycenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.os.Bundle;
import android.os.UserHandle;
import android.os.UserManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the apps the user can launch, on each of the user's profiles. A tap returns the app's
 * package name and the profile's user serial number to the caller.
 */
public class AppPickerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final LauncherApps launcherApps = (LauncherApps) getSystemService(Context.LAUNCHER_APPS_SERVICE);
        final UserManager userManager = (UserManager) getSystemService(Context.USER_SERVICE);
        final List<LauncherActivityInfo> apps = new ArrayList<>();
        // Passing null as the package lists every launchable activity of that profile, so an app
        // with two launcher activities appears twice.
        for (UserHandle user : userManager.getUserProfiles()) {
            apps.addAll(launcherApps.getActivityList(null, user));
        }

        final ListView listView = new ListView(this);
        // The resource id 0 is never inflated, because getView is overridden and inflates the row
        // layout itself.
        listView.setAdapter(new ArrayAdapter<LauncherActivityInfo>(this, 0, apps) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reusing convertView keeps scrolling from inflating a new row for every item.
                final View view = convertView != null ? convertView : getLayoutInflater()
                        .inflate(R.layout.list_item_app_config, parent, false);
                final LauncherActivityInfo info = getItem(position);
                ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(
                        info.getBadgedIcon(getResources().getDisplayMetrics().densityDpi));
                ((TextView) view.findViewById(R.id.text)).setText(info.getLabel());
                return view;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions from the ListView index the same list the adapter wraps, so
                // apps.get(position) is the tapped row's entry.
                final LauncherActivityInfo info = apps.get(position);
                // The profile is returned as a serial number (a long);
                // AppConfigDetailsActivity.onLaunchApp maps it back with getUserForSerialNumber.
                setResult(Activity.RESULT_OK, new Intent()
                        .putExtra(NonlocalizedStrings.EXTRA_PACKAGE_NAME,
                                info.getComponentName().getPackageName())
                        .putExtra(NonlocalizedStrings.EXTRA_USER_ID,
                                userManager.getSerialNumberForUser(info.getUser())));
                finish();
            }
        });
        // The ListView is the whole content view, with no layout file around it.
        setContentView(listView);
    }
}
