/*
 * Supplies the pages of a multi-page PDF form to a view pager. Each position gets a PdfPageView
 * for page position+1, built with the shared field mapping and values. That view is cached by
 * position and reported to the listener once. The pager's key object is the page's inner view,
 * matched by equality.
 */
package com.solrafen.snappii.ui.view.PDFForms;

import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.snappii.config.controls.PdfFormDataMapping;

import java.util.Map;

import timber.log.Timber;

class PdfFormPagerAdapter extends PagerAdapter {
    private final Map<String, String> values;
    private Map<String, PdfFormDataMapping> mapping;
    private int pagesCount;
    private SparseArray<PdfPageView> viewsCache;
    private String pdfUrl;
    private Listener pageListener;

    public interface Listener {
        void onPageCreated(PdfPageView pageView);
    }

    public PdfFormPagerAdapter(String pdfUrl, int pagesCount, Listener listener, Map<String, PdfFormDataMapping> mapping,
                               Map<String, String> values) {
        this.values = values;
        this.mapping = mapping;
        this.pagesCount = pagesCount;
        this.viewsCache = new SparseArray<PdfPageView>();
        this.pdfUrl = pdfUrl;
        this.pageListener = listener;
    }

    @Override
    public int getCount() {
        return pagesCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Cache entries are never removed, so a page revisited after destroyItem reuses its
        // earlier PdfPageView and the listener is not called again for it.
        PdfPageView pageView = viewsCache.get(position);
        if (pageView == null) {
            // Page numbers are 1-based: position 0 builds page 1.
            pageView = new PdfPageView(container, pdfUrl, position + 1, mapping, values);
            pageListener.onPageCreated(pageView);
        }

        View pdfLayout = pageView.getPageView();
        container.addView(pdfLayout);
        viewsCache.put(position, pageView);
        return pdfLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        Timber.d("Page destroyed: " + String.valueOf(position));
    }

    public PdfPageView getPageView(int position) {
        // Returns null for a position that has not been instantiated yet.
        return viewsCache != null ? viewsCache.get(position) : null;
    }
}
