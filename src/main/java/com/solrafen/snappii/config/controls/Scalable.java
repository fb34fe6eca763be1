/*
 * Implemented by controls that report an Android ImageView scale type for their image.
 */
package com.solrafen.snappii.config.controls;

import android.widget.ImageView;

public interface Scalable {

    ImageView.ScaleType getImageScaleType();

}
