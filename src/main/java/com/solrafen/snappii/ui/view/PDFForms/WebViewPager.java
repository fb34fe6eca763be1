/*
 * ViewPager that lets a WebView page claim a horizontal drag through a Boolean tag when normal
 * scroll detection says the page cannot scroll.
 */
package com.solrafen.snappii.ui.view.PDFForms;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

public class WebViewPager extends ViewPager {

    public WebViewPager(Context context) {
        super(context);
    }

    public WebViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * ViewPager leaves a drag to a child for which canScroll is true; the tag under key -1 can
     * only turn a false into true, and only for WebView children that carry such a tag.
     */
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        boolean canScroll = super.canScroll(v, checkV, dx, x, y);
        if (v instanceof WebView) {
            Boolean canScrollForm = (Boolean) v.getTag(-1);
            if (canScrollForm != null && !canScroll) {
                canScroll = canScrollForm.booleanValue();
            }
        }
        return canScroll;
    }
}
