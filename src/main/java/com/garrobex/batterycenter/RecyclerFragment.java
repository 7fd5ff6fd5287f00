/*
 * Shows a RecyclerView in a container that can be swapped with a progress container, plus an empty
 * view that tracks whether the adapter holds items. onViewCreated must run before
 * setLayoutManager, setAdapter or setRecyclerShown, since those use views looked up there.
 * setAdapter registers an observer whose onChanged toggles the empty view, and onDestroyView
 * unregisters it. Item views that use getOnClickListener report clicks through onItemClick, which
 * subclasses override.
 */
package com.garrobex.batterycenter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerFragment extends Fragment {

    public static final String TAG = "RecyclerFragment";

    private FrameLayout mRecyclerContainer;
    private FrameLayout mProgressContainer;
    private View mEmpty;
    private RecyclerView mRecycler;

    /**
     * Starts true, so a first setRecyclerShown(true) does nothing and the visibility from the
     * layout stays.
     */
    private boolean mRecyclerShown = true;
    private Adapter mAdapter;

    /**
     * Maps a clicked child to its adapter position; NO_POSITION, as for a view being removed or
     * not yet laid out, is logged and dropped instead of forwarded.
     */
    final private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = mRecycler.getChildAdapterPosition(v);
            if (position == RecyclerView.NO_POSITION) {
                Log.w(TAG, "Invalid adapter position for given child.");
            } else {
                RecyclerFragment.this.onItemClick(mRecycler, v, position, mRecycler.getChildItemId(v));
            }
        }
    };

    /**
     * Only onChanged is overridden, so the empty view is refreshed on whole-set notifications,
     * such as those from setData and clearData, but not on item-range notifications.
     */
    final private RecyclerView.AdapterDataObserver mAdapterDataObserver =
            new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    updateEmpty(mRecycler.getAdapter().getItemCount() == 0);
                }
            };

    public RecyclerFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        return inflater.inflate(R.layout.fragment_recycler, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle args) {
        super.onViewCreated(view, args);

        mRecyclerContainer = (FrameLayout)view.findViewById(R.id.recycler_container);
        mProgressContainer = (FrameLayout)view.findViewById(R.id.progress_container);
        mEmpty = view.findViewById(R.id.empty);
        mRecycler = (RecyclerView)view.findViewById(R.id.recycler);
        mRecycler.addItemDecoration(new DividerItemDecoration(getContext(), R.drawable.list_item_inset_divider));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mAdapter != null) {
            mAdapter.unregisterAdapterDataObserver(mAdapterDataObserver);
        }
    }

    /**
     * Non-static inner class, so an instance needs an enclosing RecyclerFragment; it keeps its own
     * list of items of type I.
     */
    abstract public class Adapter<VH extends RecyclerView.ViewHolder, I>
            extends RecyclerView.Adapter<VH> {
        private List<I> mData = new ArrayList<>();

        /**
         * Copies the given items into the internal list, so later changes to the caller's list are
         * not seen; null leaves the list empty.
         */
        public void setData(List<I> data) {
            mData.clear();
            if (data != null) {
                mData.addAll(data);
            }
            notifyDataSetChanged();
        }

        public void clearData() {
            mData.clear();
            notifyDataSetChanged();
        }

        public I getItem(int position) {
            return mData.get(position);
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }
    }

    public View.OnClickListener getOnClickListener() {
        return mOnClickListener;
    }

    public void onItemClick(RecyclerView recycler, View v, int position, long id) {
    }

    public void setEmptyText(String text) {
        if (mEmpty instanceof TextView) {
            ((TextView) mEmpty).setText(text);
        }
    }

    /**
     * Replaces the empty view in its current parent with one inflated from the layout id, which is
     * appended as the parent's last child; does nothing when there is no empty view.
     */
    public void setEmptyView(int id) {
        if (mEmpty != null) {
            final ViewGroup parent = (ViewGroup)mEmpty.getParent();
            parent.removeView(mEmpty);
            mEmpty = LayoutInflater.from(getContext()).inflate(id, parent, false);
            parent.addView(mEmpty);
        }
    }

    public void setLayoutManager(RecyclerView.LayoutManager layout) {
        mRecycler.setLayoutManager(layout);
    }

    /**
     * The observer is attached after the adapter is set, and onDestroyView detaches it from the
     * adapter stored here.
     */
    public void setAdapter(Adapter adapter) {
        mAdapter = adapter;
        mRecycler.setAdapter(mAdapter);
        mAdapter.registerAdapterDataObserver(mAdapterDataObserver);
    }

    public void setRecyclerShown(boolean shown) {
        setRecyclerShown(shown, true);
    }

    /**
     * Does nothing if already in the requested state; otherwise it cross-fades or snaps the
     * progress and recycler containers and swaps their visibility.
     */
    public void setRecyclerShown(boolean shown, boolean animate) {
        if (mRecyclerShown != shown) {
            mRecyclerShown = shown;
            if (shown) {
                if (animate) {
                    mProgressContainer.startAnimation(
                            AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                    mRecyclerContainer.startAnimation(
                            AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                } else {
                    mProgressContainer.clearAnimation();
                    mRecyclerContainer.clearAnimation();
                }
                mProgressContainer.setVisibility(View.GONE);
                mRecyclerContainer.setVisibility(View.VISIBLE);
            } else {
                if (animate) {
                    mProgressContainer.startAnimation(
                            AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                    mRecyclerContainer.startAnimation(
                            AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                } else {
                    mProgressContainer.clearAnimation();
                    mRecyclerContainer.clearAnimation();
                }
                mProgressContainer.setVisibility(View.VISIBLE);
                mRecyclerContainer.setVisibility(View.GONE);
            }
        }
    }

    public void updateEmpty(boolean empty) {
        if (empty) {
            if (mEmpty != null) {
                mEmpty.setVisibility(View.VISIBLE);
            }
        } else {
            if (mEmpty != null) {
                mEmpty.setVisibility(View.GONE);
            }
        }
    }
}
