/*
 * Shows app recommendations and configured apps in one RecyclerView list and forwards row taps to
 * the hosting activity. A loader builds a flat list of mixed objects: headers, recommendation
 * items and config items. onLoadFinished hands that list to the adapter, which picks a view type
 * from each object's class and creates the matching BindingViewHolder subclass to bind it. Taps
 * reach onItemClick, which checks the same classes to choose which Callback method to call with
 * the row's package name and user id. Header rows trigger no callback.
 */
package com.garrobex.batterycenter;

import android.app.Activity;
import android.content.res.Resources;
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

/**
 * A list fragment representing a list of AppConfig entries.
 */
public class AppConfigListFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<List> {

    /**
     * Created in onActivityCreated and then used by the loader callbacks and by item clicks, so it
     * must exist before the loader delivers data.
     */
    private PackageConfigListAdapter mListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyView(R.layout.app_config_list_empty);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setLayoutManager(new LinearLayoutManager(getContext()));

        // Create an empty adapter we will use to display the loaded data.
        mListAdapter = new PackageConfigListAdapter();
        // The adapter is set before initLoader because an existing loader may deliver its data
        // straight into onLoadFinished, which writes to mListAdapter.
        setAdapter(mListAdapter);

        // Prepare the loader. Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Acts only when the host activity implements Callback. Rows whose item is a header match
     * neither class check and are ignored.
     */
    @Override
    public void onItemClick(RecyclerView recycler, View v, int position, long id) {
        Activity activity = getActivity();
        if (activity instanceof Callback) {
            Callback callback = (Callback) activity;

            if(mListAdapter.getItem(position) instanceof AppRecommendationListItem) {
                AppRecommendationListItem recommendation = (AppRecommendationListItem) mListAdapter.getItem(position);
                callback.onAppRecommendationSelected(recommendation.packageName, recommendation.userId);
            } else if(mListAdapter.getItem(position) instanceof AppConfigListItem) {
                AppConfigListItem app = (AppConfigListItem) mListAdapter.getItem(position);
                callback.onAppConfigurationSelected(app.packageName, app.userId);
            }
        }
    }

    /**
     * The loader id and arguments are unused, because one loader type backs the whole list.
     */
    @Override
    public Loader<List> onCreateLoader(int i, Bundle bundle) {
        return new AppConfigListLoader(getContext());
    }

    /**
     * Replaces the adapter contents with the loader's list, in which each header is followed by
     * its items, then reveals the list.
     */
    @Override
    public void onLoadFinished(Loader<List> loader, List adapterItems) {
        mListAdapter.setData(adapterItems);

        // The list should now be shown.
        if (isResumed()) {
            setRecyclerShown(true);
        } else {
            setRecyclerShown(true, false);
        }
    }

    /**
     * Clears the adapter so it no longer refers to the reset loader's data.
     */
    @Override
    public void onLoaderReset(Loader<List> loader) {
        mListAdapter.clearData();
    }

    /**
     * An interface implemented by activities that want to be notified of app
     * recommendation and application configurations selected in this fragment.
     */
    public interface Callback {
        void onAppConfigurationSelected(String packageName, long userId);
        void onAppRecommendationSelected(String packageName, long userId);
    }

    /**
     * View types are resource ids chosen by item class in getItemViewType. onCreateViewHolder
     * switches on the same ids, and app_config_list_item falls to the default branch.
     */
    public class PackageConfigListAdapter extends RecyclerFragment.Adapter<BindingViewHolder, Object> {

        @Override
        public BindingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater li = LayoutInflater.from(parent.getContext());
            BindingViewHolder holder;
            View v;

            switch(viewType) {
                case R.id.app_recommendation_list_item:
                    v = li.inflate(R.layout.list_item_app_recommendation, parent, false);
                    // Only recommendation and config rows get the fragment's click listener, so
                    // header rows are not clickable.
                    v.setOnClickListener(AppConfigListFragment.this.getOnClickListener());
                    holder = new PackageRecommendationViewHolder<AppRecommendationListItem>(v);
                    break;
                case R.id.app_list_header:
                    v = li.inflate(R.layout.list_item_header, parent, false);
                    // Header views are tagged under key_list_item_no_divider.
                    v.setTag(R.id.key_list_item_no_divider, true);
                    holder = new HeaderViewHolder(v);
                    break;
                default:
                    v = li.inflate(R.layout.list_item_app_config, parent, false);
                    holder = new PackageViewHolder<AppConfigListItem>(v);
                    holder.itemView.setOnClickListener(AppConfigListFragment.this.getOnClickListener());
                    break;
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(BindingViewHolder holder, int position) {
            Object item = getItem(position);
            // The holder is used without a type argument, so this binding is unchecked. It works
            // only because the view type for this position created a holder that matches the
            // item's class.
            holder.handleBinding(item, AppConfigListFragment.this.getResources());
        }

        @Override
        public int getItemViewType(int position) {
            // Any object that is neither a recommendation nor a config item is treated as a
            // header, such as AppConfigListHeader.
            return (getItem(position) instanceof AppRecommendationListItem ? R.id.app_recommendation_list_item :
                (getItem(position) instanceof AppConfigListItem ? R.id.app_config_list_item : R.id.app_list_header));
        }
    }

    public static class HeaderViewHolder extends BindingViewHolder<AppConfigListHeader> {
        public TextView text;


        public HeaderViewHolder(View v) {
            super(v);
            text = (TextView) v.findViewById(R.id.text);
        }

        @Override
        public void handleBinding(AppConfigListHeader adapterObj, Resources res) {
            text.setText(adapterObj.label);
        }
    }

    public static class PackageRecommendationViewHolder<T extends AppRecommendationListItem> extends BindingViewHolder<T> {
        public ImageView icon;
        public TextView text;
        public ImageView severity;
        public TextView descriptionText;
        public ImageView indicator;

        public PackageRecommendationViewHolder(View v) {
            super(v);
            icon = (ImageView) v.findViewById(R.id.icon);
            text = (TextView) v.findViewById(R.id.text);
            severity = (ImageView) v.findViewById(R.id.severity);
            descriptionText = (TextView) v.findViewById(R.id.description);
            indicator = (ImageView) v.findViewById(R.id.indicator);
        }

        @Override
        public void handleBinding(T adapterObj, Resources res) {
            icon.setImageDrawable(adapterObj.icon);
            text.setText(adapterObj.label);
            indicator.setImageDrawable(adapterObj.indicator);
            // The recommendation count drives both the severity image level and the number in the
            // description. For example, a count of 3 sets level 3 and formats 3 into the
            // event-count string.
            severity.setImageLevel(adapterObj.count);
            descriptionText.setText(res.getString(R.string.app_config_recommendation_event_count, adapterObj.count));
        }
    }

    public static class PackageViewHolder<T extends AppConfigListItem> extends BindingViewHolder<T> {
        public ImageView icon;
        public TextView text;
        public TextView secondaryText;

        public PackageViewHolder(View v) {
            super(v);
            icon = (ImageView) v.findViewById(R.id.icon);
            text = (TextView) v.findViewById(R.id.text);
            secondaryText = (TextView) v.findViewById(R.id.secondaryText);
        }

        @Override
        public void handleBinding(T adapterObj, Resources res) {
            icon.setImageDrawable(adapterObj.icon);
            text.setText(adapterObj.label);
            secondaryText.setText(adapterObj.level);
            // The level text shows a disabled state when the app's config is not enabled.
            secondaryText.setEnabled(adapterObj.enabled);
        }
    }

    /**
     * Base holder that lets the adapter bind any item type through one handleBinding call, passing
     * Resources for string lookups.
     */
    public static abstract class BindingViewHolder<T> extends RecyclerView.ViewHolder {
        public BindingViewHolder(View v) {
            super(v);
        }

        public abstract void handleBinding(T adapterObj, Resources res);
    }


}
