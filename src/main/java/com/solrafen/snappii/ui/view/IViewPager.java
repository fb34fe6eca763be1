/*
 * Pager used to show a form's pages: it takes a page adapter, returns a page's layout, and gets or
 * sets the current page.
 */
package com.solrafen.snappii.ui.view;

import android.support.v4.view.ViewPager;

import com.solrafen.snappii.ui.adapters.FormPageAdapter;
import com.solrafen.snappii.ui.view.form.FormLayout;

public interface IViewPager {
    void setAdapter(FormPageAdapter adapter);

    FormLayout getPageView(int page);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    int getCurrentPage();

    void setCurrentPage(int page);
}
