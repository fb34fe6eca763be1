/*
 * Gives access to a screen's root view group and its content view group.
 */
package com.solrafen.snappii.ui.applayouts;

import android.view.ViewGroup;

public interface RootViewHolder {
    ViewGroup getContentView();

    ViewGroup getRootView();
}
