/*
 * Builds one list row per ApplicationInfoEntry, showing the app's label and icon, its memory in
 * megabytes and a bar of its share of total device RAM, coloured by the same three tiers the
 * memory activity uses. The force-stop control is active only when
 * Utils.isAppMemoryAllowedForceStop agrees. When clicked, it stops the app, drops its entry from
 * the shared list, redraws, and clicks the activity's refresh button so the totals and the list
 * are rebuilt.
 */
package com.garrobex.batterycenter;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

public class AppMemoryListAdapter extends ArrayAdapter
{
    public static final String TAG = AppMemoryListAdapter.class.getSimpleName();

    private Context mContext;
    private List<ApplicationInfoEntry> mProcessData;
    /**
     * Kept so the click listener, where this means the listener itself, can still notify the
     * adapter.
     */
    private AppMemoryListAdapter mAdaptor = this;

    // Constructor
    public AppMemoryListAdapter(Context c, int textViewResourceId, List processData)
    {
        super(c, textViewResourceId, processData);
        this.mContext = c;
        this.mProcessData = processData;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent)
    {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // The recycled view passed in is discarded; a fresh row is inflated on every call.
        view = layoutInflater.inflate(R.layout.memory_list_item, null, true);

        TextView appName = (TextView) view.findViewById(R.id.App_name);
        ImageView iconView = (ImageView)view.findViewById(R.id.App_icon);
        TextView appUsage = (TextView) view.findViewById(R.id.App_usage);
        final TextView forceStop = (TextView) view.findViewById(R.id.force_stop_button);
        ProgressBar appUsageBar = (ProgressBar) view.findViewById(R.id.App_usage_bar);

        appUsageBar.setVisibility(View.VISIBLE);
        appUsageBar.setMax(100);

        PackageManager packageManager = getContext().getPackageManager();
        ApplicationInfo ai;
        try
        {
            // The process name is looked up as a package name. On NameNotFoundException the row
            // is skipped: an empty view takes its place.
            ai = packageManager.getApplicationInfo(mProcessData.get(position).appProcessInfo.processName, PackageManager.GET_META_DATA);
            iconView.setImageDrawable(packageManager.getApplicationIcon(mProcessData.get(position).appProcessInfo.processName));
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.d(TAG, "failed to get application info, PackageManager.NameNotFountException");
            return new View(mContext);
        }

        //get memory info for whole phone
        ActivityManager activityManager = (ActivityManager) this.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);

        //get memory usage for this process
        int appMemoryUsage = mProcessData.get(position).processMemoryUsageKB;

        //now fill in the fields
        appName.setText(packageManager.getApplicationLabel(ai));
        // processMemoryUsageKB is in kilobytes; integer division by 1024 gives whole megabytes, so
        // 153,600 KB shows 150 and anything under 1024 KB shows 0.
        String appUsageString = appMemoryUsage / 1024 +  mContext.getString(R.string.recommend_memory_list_item_MB);
        appUsage.setText(appUsageString);

        // totalMem is in bytes, so it is first turned into kilobytes: 153,600 KB against
        // 4,000,000,000 bytes (3,906,250 KB) is 3.93%, which fills the bar to 3.
        Double appUsedPrecent = appMemoryUsage/(memInfo.totalMem / 1024.0) * 100;
        appUsageBar.setProgress(appUsedPrecent.intValue());

        // Uses the same threshold formula as AppMemoryActivity, but it is compared here with one
        // app's share rather than whole-device usage.
        Double lowMemConsidered = (double)(memInfo.totalMem - memInfo.threshold) / memInfo.totalMem * 100;


        if (appUsedPrecent.intValue() < lowMemConsidered - Utils.MEMORY_NORMAL_PERCENT) {
            appUsageBar.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.normal)));
        }else if (appUsedPrecent.intValue() < lowMemConsidered - Utils.MEMORY_MODERATE_PERCENT) {
            appUsageBar.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.moderate)));
        }else {
            appUsageBar.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.low)));
        }



        forceStop.setText(R.string.recommend_memory_force_stop);

        if(Utils.isAppMemoryAllowedForceStop(mContext, ai.packageName))
        {
            forceStop.setClickable(true);
            forceStop.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text));
            forceStop.setTypeface(null, Typeface.BOLD);
        }
        else
        {
            // A disabled view takes no clicks, so the listener set below, which is attached in
            // both cases, only fires for allowed packages.
            forceStop.setEnabled(false);
            forceStop.setTextColor(ContextCompat.getColor(getContext(), R.color.disabled_color));
            forceStop.setTypeface(null, Typeface.NORMAL);
        }

        forceStop.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // position is captured when the row is bound; the entry at that index is stopped
                // and then removed before the adapter is told to redraw.
                Utils.stopApp(getContext(),mProcessData.get(position).appProcessInfo.processName);
                mProcessData.remove(position);
                mAdaptor.notifyDataSetChanged();

                // The refresh button lives in the activity layout and is reached through the row's
                // root view; clicking it replaces the list fragment and redraws the totals after
                // the delay.
                ImageButton refreshButton = (ImageButton)parent.getRootView().findViewById(R.id.refresh_button);
                refreshButton.performClick();
            }

        });

        return view;
    }



}
