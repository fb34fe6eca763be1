/*
 * Lays out every item of an ItemAdapter as a child of this LinearLayout and observes the adapter
 * so the children follow its data. setAdapter clears the children, registers this view with the
 * new adapter and asks it for one view per position. onChanged rebuilds all children the same way,
 * while notifyItemRemoved drops only the child at one position. Children are added and removed
 * with the in-layout variants, so each of these paths ends with requestLayout.
 */
package com.solrafen.snappii.ui.view.MultilineEntry;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import timber.log.Timber;

public class VerticalListSubView extends LinearLayout implements ItemAdapter.DataObserver, SubViewImpl {


    private ItemAdapter adapter = null;

    public VerticalListSubView(Context context) {
        super(context);
    }

    public VerticalListSubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalListSubView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VerticalListSubView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    public ItemAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ItemAdapter adapter) {
        // Unregistering first stops the old adapter from calling onChanged or notifyItemRemoved on
        // this view after it has been replaced.
        if (this.adapter != null) {
            this.adapter.unregisterAdapterDataObserver(this);
        }
        removeAllViewsInLayout();
        this.adapter = adapter;
        if (this.adapter != null) {
            this.adapter.registerAdapterDataObserver(this);
            populateFromAdapter();
        } else {
            Timber.e("No adapter attached.");
        }
        requestLayout();
    }

    /**
     * Adds children in position order, so child index i matches adapter position i; an empty
     * adapter leaves the layout empty.
     */
    private void populateFromAdapter() {
        if (adapter.isEmpty()) {
            Timber.e("Adapter is empty");
            return;
        }

        for (int i = 0; i < adapter.getCount(); i++) {
            addItemToLayout(i);
        }

    }

    private void addItemToLayout(int i) {
        View view = adapter.getView(this, i);
        addViewInLayout(view, i, view.getLayoutParams(), true);
    }


    @Override
    public void onChanged() {
        removeAllViewsInLayout();
        populateFromAdapter();
        requestLayout();
    }

    @Override
    public void notifyItemRemoved(int position) {
        // getChildAt returns null for an index that has no child, such as an already removed
        // position, so the call is then ignored.
        View actionView = getChildAt(position);
        if (actionView == null) {
            return;
        }

        removeViewInLayout(actionView);
        requestLayout();
    }


    @Override
    public View getView() {
        return this;
    }
}
