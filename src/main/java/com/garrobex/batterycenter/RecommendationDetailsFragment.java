/*
 * Renders one recommendation from its argument bundle. The icon is chosen by the recommended
 * level, and the description and info text resources are optional. The action button is made
 * visible only when the bundle holds an intent. The button hands that intent to the host activity
 * through Callback instead of starting it itself. update redraws just the icon after the host has
 * changed the level in the arguments.
 */
package com.garrobex.batterycenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class RecommendationDetailsFragment extends Fragment {

    /**
     * Implemented by the host activity, which receives the bundle's intent when the button is
     * tapped.
     */
    public interface Callback {
        void onConfigure(Intent intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recommendation_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Bundle args = getArguments();
        ImageView icon = (ImageView)view.findViewById(R.id.icon);
        // getInt without a default yields 0 when the key is absent, so a bundle without a level
        // gets the icon for 0.
        int recommended =
                args.getInt("com.garrobex.batterycenter.RECOMMENDATION_RECOMMENDED");
        icon.setImageResource(RecommendationUtils.getRecommendationIcon(recommended));
        TextView text = (TextView) view.findViewById(R.id.description);
        int description = args.getInt(
                "com.garrobex.batterycenter.RECOMMENDATION_DESCRIPTION", -1);
        // -1 means no resource was supplied, and the view keeps the text from the layout.
        if (description != -1) {
            text.setText(description);
        }
        text = (TextView) view.findViewById(R.id.info);
        int info =
                args.getInt("com.garrobex.batterycenter.RECOMMENDATION_INFO", -1);
        if (info != -1) {
            text.setText(info);
        }
        Button button = (Button) view.findViewById(R.id.button);
        final Intent intent =
                (Intent) args.getParcelable("com.garrobex.batterycenter.RECOMMENDATION_INTENT");
        // With no intent the button keeps the visibility set in the layout; only the visible case
        // is set here.
        if (intent != null) {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Activity activity = getActivity();
                    // If the fragment is detached (getActivity is null) or the host does not
                    // implement Callback, the tap does nothing.
                    if (activity instanceof Callback) {
                        Callback callback = (Callback) activity;
                        callback.onConfigure(intent);
                    }
                }
            });
        }
    }

    /**
     * Call only while the fragment's view exists, since it looks the icon up through getView().
     * Only the icon is re-read from the arguments.
     */
    public void update() {
        Bundle args = getArguments();
        ImageView icon = (ImageView)getView().findViewById(R.id.icon);
        int recommended =
                args.getInt("com.garrobex.batterycenter.RECOMMENDATION_RECOMMENDED");
        icon.setImageResource(RecommendationUtils.getRecommendationIcon(recommended));
    }
}
