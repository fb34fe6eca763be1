/*
 * Extends WebView so that, on devices older than KitKat, each new touch first raises a
 * scroll-changed notification. The constructors only pass their arguments on to WebView.
 */
package com.solrafen.snappii.ui.view.PDFForms;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * Implementation of {@link WebView} that makes pdf js viewer works in wider group of the Android
 * versions
 */
public class PdfWebView extends WebView {

    public PdfWebView(Context context) {
        super(context);
    }

    public PdfWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PdfWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Passes the current scroll position as both the new and the old values, so nothing moves; on
     * KitKat and later the call does nothing.
     */
    public void fixJBWebViewVisibility() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Runs only at the start of a gesture, not on every move event, before normal touch
        // handling.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            fixJBWebViewVisibility();
        }
        return super.onTouchEvent(ev);
    }
}
