/*
 * Shows the selected list item in a FormView placed beside the list. attach wraps the form in a
 * progress overlay, and the loading calls depend on it having run. show builds a fresh SFormValue
 * for an item and sets it on the form. getState and loadState carry the form's value and its own
 * state across recreation, keyed by the form's control id.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.utils.ColorUtils;
import com.solrafen.snappii.values.SFormValue;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;

public class SplitScreenDetailView implements DetailView {

    private FormView detailsView;
    private String parentControlId;
    /**
     * Set only by attach, so showLoading and hideLoading do nothing until the view is attached.
     */
    private ContentLoadingProgressBar progressBar = null;

    public SplitScreenDetailView(FormView detailsView, String parentControlId) {
        this.detailsView = detailsView;
        this.parentControlId = parentControlId;
    }

    @Override
    public void hideView() {
        // INVISIBLE hides the form but keeps its layout space, unlike GONE.
        detailsView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showView() {
        detailsView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showLoading() {
        if(progressBar != null) {
            progressBar.show();
        }
    }

    @Override
    public void hideLoading() {
        if(progressBar != null) {
            progressBar.hide();
        }
    }

    @Override
    public void attach(ViewGroup container) {
        FrameLayout rootView = (FrameLayout) LayoutInflater.from(container.getContext()).inflate(R.layout.content_progress_overlay, null, false);
        // The overlay background is the theme background at 33% alpha.
        rootView.setBackgroundColor(ColorUtils.adjustAlpha(SnappiiApplication.getAppTheme().getBackgroundColor(), 0.33f));
        // At index 0 the form sits beneath the overlay's progress bar, so the bar draws on top of
        // it.
        rootView.addView(detailsView, 0);
        progressBar = (ContentLoadingProgressBar) rootView.findViewById(R.id.content_progress_bar);
        // The bar starts hidden until showLoading is called.
        progressBar.hide();
        container.addView(rootView);

    }

    @Override
    public void loadState(Serializable state) {
        if (state instanceof State) {
            State s = (State) state;
            // Saved state is applied only when it was stored under this form's control id. The
            // value is set before the form reloads its own state.
            if (s.galleryDetailsStates.containsKey(detailsView.getControlId())) {
                if (s.detailsViewValue != null) {
                    detailsView.setValue(s.detailsViewValue);
                }
                detailsView.loadState(s.galleryDetailsStates.get(detailsView.getControlId()));
            }
        }
    }

    @Override
    public Serializable getState() {
        final State state = new State();
        state.detailsViewValue = detailsView.getValue();
        state.galleryDetailsStates.put(detailsView.getControlId(), detailsView.getState());
        return state;
    }

    @Override
    public void setActivityResults(Collection<SBundle> results) {
        detailsView.sendActivityResults(results);
    }

    @Override
    public void show(DatasourceItem item, DatasourceItem parentItem) {
        if(detailsView == null) {
            return;
        }
        show(item, detailsView.getControlId());
    }

    @Override
    public void show(DatasourceItem itemToShow, String controlToShow) {
        // The list's control id becomes the form's parent before the new value is set.
        detailsView.setParentControlId(parentControlId);
        SFormValue newDetailsViewValue = new SFormValue(controlToShow);
        newDetailsViewValue.setDatasourceItem(itemToShow);
        detailsView.setValue(newDetailsViewValue);
    }

    public static class State implements Serializable {

        /**
         * A fixed serialVersionUID keeps saved State objects readable as long as the class fields
         * stay compatible.
         */
        private static final long serialVersionUID = 4065521302008785854L;

        SFormValue detailsViewValue = null;
        /**
         * Maps a form control id to that form's saved state. getState stores one entry.
         */
        HashMap<String, Serializable> galleryDetailsStates = new HashMap<>();
    }
}
