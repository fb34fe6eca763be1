/*
 * The label view operations a LabelPresenter drives: text value and size, minimum and automatic
 * height, gravity, color, typeface and a transformation-text switch.
 */
package com.solrafen.snappii.ui.mvpView;

import android.graphics.Typeface;

import com.solrafen.snappii.ui.mvpPresenters.LabelPresenter;

public interface SimpleLabelViewContract extends BaseViewContract<LabelPresenter> {
    void setCustomTextSize(float size);

    void setCustomMinHeight(int minHeight);

    void setAutoHeight(boolean autoHeight);

    boolean isAutoHeight();

    void setTextValue(CharSequence value);

    void setTransformationText(boolean transformationText);

    void setGravity(int gravity);

    void setTextColor(int color);

    void setTypeface(Typeface typeface);
}
