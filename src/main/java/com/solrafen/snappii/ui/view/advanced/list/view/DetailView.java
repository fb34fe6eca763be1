package com.solrafen.snappii.ui.view.advanced.list.view;

import android.view.ViewGroup;

import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.SBundle;

import java.io.Serializable;
import java.util.Collection;

/**
 * Where an advanced list shows the details of the row picked.
 */
public interface DetailView {

    void attach(ViewGroup container);

    void showView();

    void hideView();

    void showLoading();

    void hideLoading();

    /**
     * @param item       the row, filled with its related rows
     * @param parentItem the row as the list holds it
     */
    void show(DatasourceItem item, DatasourceItem parentItem);

    void show(DatasourceItem item, String controlId);

    void setActivityResults(Collection<SBundle> results);

    Serializable getState();

    void loadState(Serializable state);
}
