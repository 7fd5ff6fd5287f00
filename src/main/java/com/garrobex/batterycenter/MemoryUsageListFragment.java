/*
 * Lists running apps with their memory use, along with a count of them, on a screen that first
 * shows a spinner while a background task fills the list. The loaded list is stored in the
 * fragment, and the fragment is retained across configuration changes. A recreated view reuses the
 * stored list and skips the loading state, and only an empty list starts a new load. Both the
 * cached path and the task's onPostExecute set up the same views: they hide the spinner and the
 * loading text, show the list, set the count title and attach an AppMemoryListAdapter.
 */
package com.garrobex.batterycenter;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Show a list of running processes with their memory usage.
 * The list shows the process and its memory usage value.
 */

public class MemoryUsageListFragment extends Fragment {
    /**
     * Shown in the count title in place of the number while the list is loading.
     */
    private static final String LOADING_STRING = "...";
    /**
     * Written on the background thread in doInBackground and read on the main thread in
     * onCreateView; volatile makes the new reference visible across those threads.
     */
    private volatile List<ApplicationInfoEntry> storedMemoryList = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it storedMemoryList, when the activity is recreated, so a
        // rotation does not start a new scan.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_memory_usage_list, container, false);
        // An empty list means no load has finished, or that the last load found nothing, so a new
        // task is started in either case.
        if (storedMemoryList.isEmpty()){
            formMemoryListTask task = new formMemoryListTask(rootView);
            task.execute();}
        else{
            ProgressBar loadingBar = (ProgressBar) rootView.findViewById(R.id.loadingBar);
            loadingBar.setVisibility(View.GONE);
            TextView loadingView = (TextView) rootView.findViewById(R.id.loading);
            loadingView.setVisibility(View.GONE);
            ListView listView = (ListView) rootView.findViewById(R.id.memory_list_view);
            listView.setVisibility(View.VISIBLE);
            TextView memoryUsedByApps = (TextView) rootView.findViewById(R.id.memory_usage_title);
            // The count in the title is the number of entries in the list, not a memory amount.
            String memoryUsed = getContext().getString(R.string.recommend_memory_current_usage_title, String.valueOf(storedMemoryList.size()));
            memoryUsedByApps.setText(memoryUsed);
            AppMemoryListAdapter appMemoryListAdapter = new AppMemoryListAdapter(getActivity(),R.layout.fragment_memory_usage_list,storedMemoryList);
            listView.setAdapter(appMemoryListAdapter);
        }
        return rootView;

    }

    /**
     * Loads the running-app list off the main thread; the view passed in is the one whose widgets
     * it updates.
     */
    private class formMemoryListTask extends AsyncTask<Void, Void, List<ApplicationInfoEntry>> {

        private final Context mContext;
        View mView;



        public formMemoryListTask(View v) {
            // Holds the application context so that the background work and the final strings do
            // not keep a reference to the activity.
            mContext = getActivity().getApplicationContext();
            mView = v;
        }

        @Override
        protected void onPreExecute(){
            TextView memoryUsedByApps = (TextView) mView.findViewById(R.id.memory_usage_title);
            String memoryUsed = getString(R.string.recommend_memory_current_usage_title, LOADING_STRING);
            memoryUsedByApps.setText(memoryUsed);
            ListView list = (ListView) mView.findViewById(R.id.memory_list_view);
            list.setVisibility(View.GONE);
            TextView loadingView = (TextView) mView.findViewById(R.id.loading);
            loadingView.setVisibility(View.VISIBLE);
            ProgressBar loadingBar = (ProgressBar) mView.findViewById(R.id.loadingBar);
            loadingBar.setVisibility(View.VISIBLE);
            loadingBar.setIndeterminate(true);

        }

        @Override
        protected List<ApplicationInfoEntry> doInBackground(Void... params) {
            List<ApplicationInfoEntry> finalResult=Utils.getRunningAppInfoList(mContext);
            // Stores the result for reuse when the view is recreated later.
            storedMemoryList=finalResult;
            return finalResult;
        }

        @Override
        protected void onPostExecute(List<ApplicationInfoEntry> result){
            ProgressBar loadingBar = (ProgressBar) mView.findViewById(R.id.loadingBar);
            loadingBar.setVisibility(View.GONE);
            TextView loadingView = (TextView) mView.findViewById(R.id.loading);
            loadingView.setVisibility(View.GONE);
            ListView listView = (ListView) mView.findViewById(R.id.memory_list_view);
            listView.setVisibility(View.VISIBLE);
            TextView memoryUsedByApps = (TextView) mView.findViewById(R.id.memory_usage_title);
            String memoryUsed = mContext.getString(R.string.recommend_memory_current_usage_title, String.valueOf(result.size()));
            memoryUsedByApps.setText(memoryUsed);
            AppMemoryListAdapter appMemoryListAdapter = new AppMemoryListAdapter(mContext,R.layout.fragment_memory_usage_list,result);
            listView.setAdapter(appMemoryListAdapter);
        }

    }


}
