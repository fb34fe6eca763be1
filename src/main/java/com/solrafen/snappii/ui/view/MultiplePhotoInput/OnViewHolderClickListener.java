/*
 * Callback through which a photo cell reports the adapter position of a tap.
 */
package com.solrafen.snappii.ui.view.MultiplePhotoInput;

interface OnViewHolderClickListener {
    void onViewHolderClick(int position);
}
