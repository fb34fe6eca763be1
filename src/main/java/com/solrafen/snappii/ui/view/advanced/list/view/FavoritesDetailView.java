/*
 * Wraps another detail view and forwards every call unchanged, except show with a parent row,
 * which first asks FavoritesUtils for a referenced detail view id in that row. Saving and loading
 * state pass straight through, so the wrapped view holds all the state.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.view.ViewGroup;

import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.utils.FavoritesUtils;

import org.apache.commons.lang3.StringUtils;

import java.io.Serializable;
import java.util.Collection;

/**
 * The details of a favorites row: a row referencing another one is shown in the detail view of the
 * referenced row's control.
 */
public class FavoritesDetailView implements DetailView {

    /**
     * Every call is delegated to this view; the wrapper keeps no state of its own.
     */
    private final DetailView detailView;

    public FavoritesDetailView(DetailView detailView) {
        this.detailView = detailView;
    }

    @Override
    public void show(DatasourceItem item, DatasourceItem parentItem) {
        // A null or empty id means the row references nothing, so it is shown as usual with its
        // parent row; otherwise the id chooses the control whose detail view shows it, and the
        // parent row is not passed on.
        String referencedDetailViewId = FavoritesUtils.getDetailViewId(parentItem);
        if (StringUtils.isEmpty(referencedDetailViewId)) {
            detailView.show(item, parentItem);
        } else {
            detailView.show(item, referencedDetailViewId);
        }
    }

    @Override
    public void show(DatasourceItem item, String controlId) {
        detailView.show(item, controlId);
    }

    @Override
    public void attach(ViewGroup container) {
        detailView.attach(container);
    }

    @Override
    public void showView() {
        detailView.showView();
    }

    @Override
    public void hideView() {
        detailView.hideView();
    }

    @Override
    public void showLoading() {
        detailView.showLoading();
    }

    @Override
    public void hideLoading() {
        detailView.hideLoading();
    }

    @Override
    public void setActivityResults(Collection<SBundle> results) {
        detailView.setActivityResults(results);
    }

    @Override
    public Serializable getState() {
        return detailView.getState();
    }

    @Override
    public void loadState(Serializable state) {
        detailView.loadState(state);
    }
}
