/*
 * Implements the pager interface over a plain container that only ever shows page 0. setAdapter
 * instantiates the first page directly into the container and reports page 0 as selected. Page
 * views are found by the view tag that matches the adapter's id for that page. A listener must be
 * registered before setAdapter to receive that selection call.
 */
package com.solrafen.snappii.ui.view;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.solrafen.snappii.ui.adapters.FormPageAdapter;
import com.solrafen.snappii.ui.view.form.FormLayout;

public class SinglePageViewPager implements IViewPager {
    private final ViewGroup container;
    private FormPageAdapter pagerAdapter;
    ViewPager.OnPageChangeListener onPageChangeListener;

    public SinglePageViewPager(ViewGroup container) {
        this.container = container;
    }

    @Override
    public void setAdapter(FormPageAdapter pagerAdapter) {
        this.pagerAdapter = pagerAdapter;

        if (this.pagerAdapter != null) {
            // Only page 0 is instantiated here; no other page is created by this class.
            this.pagerAdapter.instantiateItem(this.container, 0);

            // A listener set after setAdapter never receives this call.
            if (onPageChangeListener != null)
                onPageChangeListener.onPageSelected(0);
        }
    }

    @Override
    public FormLayout getPageView(int page) {
        if (pagerAdapter == null) return null;
        String id = pagerAdapter.getId(page);
        // Returns null when no view in the container carries the page's id as its tag.
        return (FormLayout)container.findViewWithTag(id);
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener) {
        this.onPageChangeListener = onPageChangeListener;
    }

    @Override
    public int getCurrentPage() {
        // Always 0, matching the single page that setAdapter creates.
        return 0;
    }

    /**
     * Ignored, since only one page exists.
     */
    @Override
    public void setCurrentPage(int page) {
    }
}
