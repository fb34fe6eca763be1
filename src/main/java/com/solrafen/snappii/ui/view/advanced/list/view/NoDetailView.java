/*
 * DetailView that does nothing: every method is empty, and getState returns null. Lists without
 * details use it directly. FullscreenDetailView extends it and overrides only the two show
 * methods.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.view.ViewGroup;

import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.SBundle;

import java.io.Serializable;
import java.util.Collection;

/**
 * For lists without details: picking a row shows nothing.
 */
public class NoDetailView implements DetailView {

    @Override
    public void attach(ViewGroup container) {
    }

    @Override
    public void showView() {
    }

    @Override
    public void hideView() {
    }

    @Override
    public void showLoading() {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void show(DatasourceItem item, DatasourceItem parentItem) {
    }

    @Override
    public void show(DatasourceItem item, String controlId) {
    }

    @Override
    public void setActivityResults(Collection<SBundle> results) {
    }

    @Override
    public Serializable getState() {
        // Null means there is no state to save; loadState ignores whatever it is later given.
        return null;
    }

    @Override
    public void loadState(Serializable state) {
    }
}
