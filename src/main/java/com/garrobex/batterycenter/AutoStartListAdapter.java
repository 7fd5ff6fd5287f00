package com.garrobex.batterycenter;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows for the entries in mData. A row's switch is checked when its package is not restricted.
 */
public class AutoStartListAdapter extends ArrayAdapter {
    private static final String TAG = "AutoStartListAdapter";

    private Context mContext;
    private final ArrayList<AppRestrictionEntry> mData;

    /**
     * This is an Adapter for the auto start ListView
     *
     * @param context  the context the views are created in
     * @param resource the layout resource of a list item
     * @param data     a collection of AppRestrictionEntry to attach to the views
     */
    public AutoStartListAdapter(
            Context context, int resource, ArrayList data) {

        super(context, resource, data);
        mContext = context;
        mData = data;
    }

    @Override
    /**
     * Gets the view associated with the next line in the list
     *
     * @param position    the position in the list of views (starting from 0)
     * @param convertView the view to populate text within
     * @param parent      the parent viewgroup of this list
     * @return returns the view that is to be used next within the list
     */
    public View getView(final int position, View convertView, ViewGroup parent) {

        View rowView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item, null, true);

        TextView txtTitle = (TextView) rowView.findViewById(R.id.text);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.item_icon);
        SwitchCompat switchWidget = (SwitchCompat) rowView.findViewById(R.id.switchWidget);
        txtTitle.setText(mData.get(position).getAppName());
        imageView.setImageDrawable(mData.get(position).getIcon());

        // Locked entries get a blank layout instead of the row, so their restriction cannot be
        // toggled here.
        if (mData.get(position).isRestrictionLocked()) {
            rowView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.blank_layout, null);
        } else {
            // The state is set before the listener is attached, so filling the row does not
            // trigger a provider call.
            switchWidget.setChecked(!mData.get(position).isPackageRestricted());
            switchWidget.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Call CPM api
                    AutoRunAppsUtils.setAppRestricted(mContext, mData.get(position).getPackageName(), !isChecked, buttonView);
                    // The entry is kept in step with the switch, so a row built again later shows
                    // the toggled state.
                    mData.get(position).setPackageRestricted(!isChecked);
                }
            });
        }

        return rowView;
    }
}
