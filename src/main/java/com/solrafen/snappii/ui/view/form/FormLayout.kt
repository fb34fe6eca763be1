/*
 * Stacks a form view and a PDF view full-size in one frame, with the PDF view on top, and reads or
 * moves the form's vertical scroll.
 */
package com.solrafen.snappii.ui.view.form

import android.content.Context
import android.support.v4.widget.NestedScrollView
import android.view.View
import android.widget.FrameLayout

import com.solrafen.snappii.ui.view.pdf.SnappiiPdfFormView

class FormLayout(context: Context) : FrameLayout(context) {

    var formView: View? = null
        set(value) {
            field = value
            addView(value, 0, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }

    var pdfView: SnappiiPdfFormView? = null
        set(value) {
            field = value
            // Index 1 needs a child to exist already, so formView must be set first.
            addView(value, 1, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }

    fun refreshFormLayout() {
        (formView as? NestedScrollView)?.apply {
            if (childCount > 0) {
                // Only the scroll view's first child, the form content, is asked to lay out again.
                getChildAt(0).requestLayout()
            }
        }
    }

    /**
     * A formView that is not a NestedScrollView reports 0 here, though scrollFormToY still scrolls
     * it.
     */
    fun getFormScrollY(): Int = (formView as? NestedScrollView)?.scrollY ?: 0

    fun scrollFormToY(y: Int) {
        val scrollView = formView as? NestedScrollView
        if (scrollView != null) {
            scrollView.smoothScrollTo(0, y)
        } else {
            formView?.scrollTo(0, y)
        }
    }

    /**
     * Unlike scrollFormToY, this moves at once without animating.
     */
    fun jumpFormToY(y: Int) {
        val scrollView = formView as? NestedScrollView
        if (scrollView != null) {
            scrollView.scrollTo(0, y)
        } else {
            formView?.scrollTo(0, y)
        }
    }
}
