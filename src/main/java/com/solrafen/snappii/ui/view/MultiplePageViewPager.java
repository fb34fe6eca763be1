/*
 * A pager over form pages that narrows the adapter to a form page adapter and finds a page's
 * layout by the tag the adapter gives that page.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.solrafen.snappii.ui.adapters.FormPageAdapter;
import com.solrafen.snappii.ui.view.form.FormLayout;

public class MultiplePageViewPager extends ViewPager implements IViewPager {
    public MultiplePageViewPager(Context context) {
        super(context);
    }
    public MultiplePageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public FormPageAdapter getAdapter() {
        return (FormPageAdapter) super.getAdapter();
    }

    @Override
    public int getCurrentPage() {
        return getCurrentItem();
    }

    @Override
    public void setCurrentPage(int currentPage) {
        setCurrentItem(currentPage);
    }

    @Override
    public void setAdapter(FormPageAdapter adapter) {
        if (adapter != null) {
            // With an adapter set, two pages on each side of the current one are kept built, so
            // getPageView can find them.
            setOffscreenPageLimit(2);
        }
        super.setAdapter(adapter);
    }

    @Override
    public FormLayout getPageView(int page) {
        // Returns null when no child carries the page's tag, for example a page more than two away
        // from the current one.
        return (FormLayout) findViewWithTag(getAdapter().getId(page));
    }

    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        super.setOnPageChangeListener(listener);
    }
}
