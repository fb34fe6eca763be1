/*
 * Views that hold a bottom navigation bar's tabs: adding a tab with its listener and selection,
 * and reading or removing tab views by position.
 */
package com.solrafen.snappii.ui.applayouts.BottomNavigationBar;

import android.view.View;
import android.view.ViewGroup;

interface TabsContainer {
    void addTabView(BottomNavigationBar.Tab tab, View.OnClickListener onClickListener, boolean isSelected, int position);

    int getChildViewCount();

    View getChildViewAt(int position);

    void removeViewAt(int position);

    void removeAllViews();

    ViewGroup getView();
}
