/*
 * Describes the view side that a navigation presenter drives: it is cleared, given tabs, told the
 * current tab, and reports picks to a listener, or it shows a message when there are no tabs.
 */
package com.solrafen.snappii.ui.applayouts;

import android.view.MenuItem;
import android.view.View;

import java.util.List;

public interface NavigationLayout {
    View getView();

    void clear();

    void addTabs(List<NavigationPresenterImpl.SMenuItem> items);

    void setCurrentTab(int position);

    void setTabListener(OnTabChangeListener listener);

    boolean optionsItemSelected(MenuItem item);

    boolean backButtonPressed();

    void showEmptyMessage(String emptyMessage, float messageTextSize);
}
