/*
 * Contract for views that can receive a list view's search listener.
 */
package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.ui.view.advanced.list.view.SBaseListView;

public interface SSearchable {
    void setSearchListener(SBaseListView.SearchListener searchListener);

}
