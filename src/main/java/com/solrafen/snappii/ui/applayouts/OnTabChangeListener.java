/*
 * Callback a navigation layout calls with the picked tab's position and control id.
 */
package com.solrafen.snappii.ui.applayouts;

public interface OnTabChangeListener {
    void changeTab(int position, String controlId);
}
