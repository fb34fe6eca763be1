package com.solrafen.snappii.ui.view.MultilineEntry;

import android.database.Observable;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.snappii.values.SFormValue;

/**
 * A minimal adapter whose observers hear either a full change or the removal of one position.
 */
abstract class ItemAdapter {
    private final AdapterDataObservable mObservable = new AdapterDataObservable();

    public abstract int getCount();

    public abstract View getView(ViewGroup parent, int position);

    public abstract boolean isEmpty();

    public final void notifyDataSetChanged() {
        mObservable.notifyChanged();
    }

    public final void notifyItemRemoved(int position) {
        mObservable.notifyItemRemoved(position);
    }

    public void registerAdapterDataObserver(DataObserver observer) {
        mObservable.registerObserver(observer);
    }

    public void unregisterAdapterDataObserver(DataObserver observer) {
        mObservable.unregisterObserver(observer);
    }

    /**
     * Subclasses hand this value to rows in setItems, so it must be set before items are supplied.
     */
    private SFormValue parentValue;

    public void setParentValue(SFormValue parentValue) {
        this.parentValue = parentValue;
    }

    protected SFormValue getParentValue() {
        return parentValue;
    }

    public interface DataObserver {
        void onChanged();

        void notifyItemRemoved(int position);
    }

    public static class AdapterDataObservable extends Observable<DataObserver> {
        public void notifyChanged() {
            // since onChanged() is implemented by the app, it could do anything, including
            // removing itself from {@link mObservers} - and that could cause problems if
            // an iterator is used on the ArrayList {@link mObservers}.
            // to avoid such problems, just march thru the list in the reverse order.
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onChanged();
            }
        }

        public void notifyItemRemoved(int position) {
            // Walks the list in reverse for the same reason as notifyChanged: an observer may
            // unregister itself during the callback.
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).notifyItemRemoved(position);
            }
        }
    }
}
