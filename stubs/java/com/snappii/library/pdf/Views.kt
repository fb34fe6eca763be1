// Stand-in for the maker's view helper in com.snappii.library.pdf: shows or hides a view that may be null.
package com.snappii.library.pdf

import android.view.View

fun View?.setVisible(visible: Boolean) {
    this?.visibility = if (visible) View.VISIBLE else View.GONE
}
