/*
 * Presents a plain Label. The constructor registers with the view and styles it at once from the
 * control's alignment strings, font size, colour and font, and uses the app theme's global font
 * when no custom font is set. setValue stores the value, or an empty one, and shows its text as it
 * is. The font size is read from the control on every attach and orientation change, so the value
 * is the only state kept.
 */
package com.solrafen.snappii.ui.mvpPresenters;

import android.view.Gravity;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Label;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.mvpView.SimpleLabelViewContract;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

public class SimpleLabelPresenter implements LabelPresenter {
  private Label control;
  private SimpleLabelViewContract viewContract;
  private SValue value;

  public SimpleLabelPresenter(Label control, boolean isNoRecordsPanel,
                              SimpleLabelViewContract viewContract) {
    viewContract.setPresenter(this);
    this.viewContract = viewContract;
    this.control = control;
    init(isNoRecordsPanel);
  }

  private void init(boolean isNoRecordsPanel) {
    int gravity;
    // "right" and "center" are matched; any other string falls through to left.
    switch (control.getTextAlignment()) {
      case "right":
        gravity = Gravity.RIGHT;
        break;
      case "center":
        gravity = Gravity.CENTER_HORIZONTAL;
        break;
      case "left":
      default:
        gravity = Gravity.LEFT;
        break;
    }
    // Vertical bits are OR-ed onto the horizontal ones, e.g. "center" and "bottom" give
    // CENTER_HORIZONTAL | BOTTOM; "middle" uses FILL_VERTICAL and any other string gives TOP.
    switch (control.getVerticalAlign()) {
      case "middle":
        gravity |= Gravity.FILL_VERTICAL;
        break;
      case "bottom":
        gravity |= Gravity.BOTTOM;
        break;
      case "top":
      default:
        gravity |= Gravity.TOP;
        break;
    }
    viewContract.setGravity(gravity);
    updateTextSize();
    viewContract.setTextColor(control.getColor());

    String fontName = control.getCustomFontName();
    // isEmpty is true for both null and "", so either one falls back to the app theme's global
    // font.
    if (StringUtils.isEmpty(fontName)) {
      AppTheme appTheme = SnappiiApplication.getAppTheme();
      fontName = appTheme.getGlobalFont();
    }
    viewContract.setTypeface(StylingUtils.getTypeFaceOneOf(fontName, "Verdana"));

    // No-records panels and button labels use the transformation mode; every other label gets auto
    // height, with the frame height truncated to int as its minimum when a frame exists.
    if (isNoRecordsPanel || control.isForButton()) {
      viewContract.setTransformationText(true);
    } else {
      SnappiiFrame frame = control.getFrame();
      if (frame != null) {
        int height = (int) frame.getHeight();
        viewContract.setCustomMinHeight(height);
      }
      viewContract.setAutoHeight(true);
    }
  }

  @Override
  public String getControlId() {
    return control.getControlId();
  }

  @Override
  public SnappiiFrame getFrame() {
    return control.getFrame();
  }

  @Override
  public void setViewEnabled(boolean enabled) {
  }

  @Override
  public SValue getValue() {
    return value;
  }

  @Override
  public void setValue(SValue value) {
    // A null value is handled as in the advanced label, but the text is never parsed as HTML here.
    if (value != null) {
      this.value = value.clone(getControlId());
    } else {
      this.value = new SValue(getControlId());
    }
    viewContract.setTextValue(this.value.getTextValue());
  }

  @Override
  public void setSViewListener(SViewListener sViewListener) {
  }

  @Override
  public void onAttachedView() {
    updateTextSize();
  }

  @Override
  public void onOrientationChanged() {
    // Rotation always applies the control's font size again.
    updateTextSize();
  }

  private void updateTextSize() {
    viewContract.setCustomTextSize((float) control.getFontSize());
  }

  @Override
  public void onDetachedView() {
  }


}
