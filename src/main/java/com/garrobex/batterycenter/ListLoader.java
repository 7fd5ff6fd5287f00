package com.garrobex.batterycenter;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

/**
 * Loads a list in the background and keeps it. Subclasses register for the changes that should
 * reload it in onStartObserving and call onContentChanged when one happens.
 */
public abstract class ListLoader<T> extends AsyncTaskLoader<List<T>> {

    private List<T> mData;

    public ListLoader(Context context) {
        super(context);
    }

    /**
     * Registers the observers and receivers that report changes of the content.
     */
    public abstract void onStartObserving();

    /**
     * Unregisters what onStartObserving registered.
     */
    public abstract void onStopObserving();

    @Override
    public void deliverResult(List<T> data) {
        if (isReset()) {
            return;
        }
        mData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    /**
     * Delivers the list held, starts observing, and loads when no list is held or the content
     * changed while stopped.
     */
    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }
        onStartObserving();
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        onStopObserving();
        mData = null;
    }
}
