/*
 * Shows the recommendation list in a RecyclerFragment fed by a RecommendationListLoader with id 0,
 * started in onActivityCreated. Each load result replaces the adapter's data, and a loader reset
 * clears it. A tapped row passes its type to the host activity through Callback. On every resume
 * the fragment pushes the current live wallpaper level to the loader and then forces a reload,
 * which also sends the list-changed broadcast.
 */
package com.garrobex.batterycenter;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class RecommendationListFragment extends RecyclerFragment
        implements LoaderManager.LoaderCallbacks<List<RecommendationListItem>> {

    /**
     * Created in onActivityCreated, so it is null before then.
     */
    private RecommendationListAdapter mListAdapter;

    public interface Callback {
        void onRecommendationSelected(int type);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setEmptyText(getString(R.string.recommendation_list_empty));

        setLayoutManager(new LinearLayoutManager(getContext()));

        mListAdapter = new RecommendationListAdapter();
        setAdapter(mListAdapter);

        // initLoader reuses an existing loader with id 0 across configuration changes and hands
        // back its last result instead of starting over. The id must match getLoader(0) in
        // onResume.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position, long id) {
        Activity activity = getActivity();
        // Nothing happens when the host does not implement Callback.
        if (activity instanceof Callback) {
            Callback callback = (Callback)activity;
            // The position indexes the adapter's data, which is in the loader's sorted order, not
            // insertion order.
            RecommendationListItem item = mListAdapter.getItem(position);
            callback.onRecommendationSelected(item.type);
        }
    }

    @Override
    public Loader<List<RecommendationListItem>> onCreateLoader(int id, Bundle args) {
        return new RecommendationListLoader(getContext());
    }

    @Override
    public void onLoadFinished(Loader<List<RecommendationListItem>> loader,
            List<RecommendationListItem> data) {
        mListAdapter.setData(data);

        // The list should now be shown.
        if (isResumed()) {
            setRecyclerShown(true);
        } else {
            setRecyclerShown(true, false);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<RecommendationListItem>> loader) {
        // After a reset the old list must no longer be shown or referenced.
        mListAdapter.clearData();
    }

    @Override
    public void onResume() {
        super.onResume();
        Loader<List<RecommendationListItem>> loader = getLoaderManager().getLoader(0);
        if (loader != null) {
            // The cast holds because onCreateLoader only ever creates a RecommendationListLoader.
            RecommendationListLoader recommendationLoader = (RecommendationListLoader)loader;
            // updateRecommendLiveWallpaper reloads only when the level changed, but the next line
            // reloads regardless. If the level went from 0 to 2, recommendationListChanged runs
            // twice and two broadcasts go out; if it is unchanged, it runs once.
            recommendationLoader.updateRecommendLiveWallpaper(
                    RecommendationUtils.recommendLiveWallpaper(getContext()));
            recommendationLoader.recommendationListChanged();
        }
    }

    public class RecommendationListAdapter extends Adapter<ViewHolder, RecommendationListItem> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_recommendation, parent, false);
            view.setOnClickListener(getOnClickListener());
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            RecommendationListItem item = getItem(position);
            holder.primaryText.setText(item.label);
            holder.secondaryText.setText(item.description);
            // The three fixed-level rows get fixed icons; every other row's icon is derived from
            // its recommended level.
            if (item.type == RecommendationUtils.RECOMMENDATION_TYPE_PACKAGE_CONFIG_LIST) {
                holder.icon.setImageResource(R.drawable.ic_apps_and_games_36dp);
            } else if (item.type == RecommendationUtils.RECOMMENDATION_TYPE_MEMORY) {
                holder.icon.setImageResource(R.drawable.icpc_memory_24dp);
            } else if (item.type == RecommendationUtils.RECOMMENDATION_TYPE_AUTO_RUN_APPS) {
                holder.icon.setImageResource(R.drawable.icpc_autorun_stop_24);
            } else {
                holder.icon.setImageResource(RecommendationUtils.getRecommendationIcon(
                        item.recommended));
            }
        }
    }

    /**
     * Holds the row's views, looked up once per inflated row so binding skips findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView primaryText;
        public TextView secondaryText;

        public ViewHolder(View v) {
            super(v);
            icon = (ImageView) v.findViewById(R.id.icon);
            primaryText = (TextView) v.findViewById(R.id.primaryText);
            secondaryText = (TextView) v.findViewById(R.id.secondaryText);
        }
    }
}
