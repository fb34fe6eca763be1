/*
 * Drives a label view from an AdvancedLabel configuration. The constructor registers the presenter
 * with the view. init applies line, alignment, alpha, link and selection settings, then the text
 * theme and the background theme. setValue stores the value and pushes its text, parsing it as
 * HTML when the control asks for that. The theme font size is kept in a field so that attach and
 * orientation callbacks can apply it again, so init must run before them or the stored size is
 * still zero.
 */
package com.solrafen.snappii.ui.mvpPresenters;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.util.Linkify;
import android.view.Gravity;

import com.solrafen.snappii.config.controls.AdvancedLabel;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.config.themes.BackgroundLabelTheme;
import com.solrafen.snappii.config.themes.TextLabelTheme;
import com.solrafen.snappii.config.themes.common.Border;
import com.solrafen.snappii.config.themes.common.Padding;
import com.solrafen.snappii.config.themes.common.Shadow;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.mvpView.AdvancedLabelViewContract;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.values.SValue;

public class AdvancedLabelPresenter implements LabelPresenter {
  private AdvancedLabel control;
  private AdvancedLabelViewContract viewContract;
  private SValue value;
  /**
   * Font size read in applyTextLabelTheme and passed to the view by updateTextSize.
   */
  private float fontSize;

  public AdvancedLabelPresenter(AdvancedLabel control, AdvancedLabelViewContract viewContract) {
    viewContract.setPresenter(this);
    this.control = control;
    this.viewContract = viewContract;
  }

  public void init(AppTheme appTheme, double scale) {
    // Starts true and is cleared for auto height with zero lines, or for HTML or auto-link text;
    // the result chooses the mode passed to setTransformationText.
    boolean multiline = true;
    if (control.isAutoHeight()) {
      viewContract.setAutoHeight(true);
      int maxLines = control.getLines();
      // Under auto height, a line count of 0 sets no line limit and turns multiline off.
      if (maxLines == 0) {
        multiline = false;
      } else {
        viewContract.setMaxLines(maxLines);
      }
    } else if (control.isAutoShrink()) {
      viewContract.setAutoShrink(true);
    }
    // For example, auto height with 3 lines but HTML on gives true & false, which is false.
    multiline &= !control.isHtml() && !control.isAutoLink();
    viewContract.setTransformationText(multiline);

    int gravity = getGravity();
    viewContract.setGravity(gravity);

    viewContract.setAlpha((float) control.getAlpha());

    if (control.isAutoLink()) {
      viewContract.setAutoLink(Linkify.ALL);
    }

    if (control.isSharingEnabled()) {
      viewContract.setTextIsSelectable(true);
    }

    applyTextLabelTheme(appTheme, scale);
    applyBackgroundLabelTheme(appTheme, scale);
  }

  private void applyTextLabelTheme(AppTheme appTheme, double scale) {
    TextLabelTheme advancedLabelTheme = control.getTextLabelTheme();
    TextLabelTheme theme;
    if (advancedLabelTheme == null) {
      // Fall back to the app-wide theme
      theme = appTheme.getTextLabelTheme();
    } else {
      theme = advancedLabelTheme;
    }
    // Kept so that later callbacks can apply the same size again.
    fontSize = theme.getFontSize();
    updateTextSize();
    Typeface font = StylingUtils.getTypeFaceOneOf(theme.getFontName(), "Verdana");
    viewContract.setTypeface(font);
    int textColor = theme.getColor().getValue();
    viewContract.setTextColor(textColor);
    Shadow shadow = theme.getShadow();
    if (shadow != null) {
      // The shadow radius is fixed at 1 and only the offsets are scaled, e.g. dx 2 at scale 1.5
      // gives 3.0.
      viewContract.setShadowLayer(1f,
          (float) (shadow.getDx() * scale), (float) (shadow.getDy() * scale),
          shadow.getColor().getValue());
    }
  }

  private void applyBackgroundLabelTheme(AppTheme appTheme, double scale) {
    BackgroundLabelTheme theme = control.getBackgroundLabelTheme();
    if (theme == null) {
      // Fall back to the app-wide theme
      theme = appTheme.getBackgroundLabelTheme();
    }
    Drawable drawable = theme.getDrawable(scale);
    viewContract.setBackground(drawable);

    // Insets start at zero, so a theme with no border and no padding sets all padding to 0.
    int left = 0;
    int top = 0;
    int right = 0;
    int bottom = 0;
    Border border = theme.getBorder();
    if (border != null) {
      // The same border width is used on all four sides, e.g. width 2 at scale 1.5 gives 3 on each
      // side.
      left = top = right = bottom = (int) (border.getWidth() * scale);
    }

    Padding padding = theme.getPadding();
    if (padding != null) {
      // Padding is added to the border inset and each term is truncated on its own, e.g. border 2
      // and left padding 5 at scale 1.5 give 3 + 7 = 10.
      left += (int) (padding.getLeft() * scale);
      top += (int) (padding.getTop() * scale);
      right += (int) (padding.getRight() * scale);
      bottom += (int) (padding.getBottom() * scale);
    }
    viewContract.setPadding(left, top, right, bottom);
  }

  @Override
  public void setValue(SValue value) {
    // A null value is replaced by a new SValue for this control id; otherwise the value is cloned
    // with this control's id.
    if (value != null) {
      this.value = value.clone(getControlId());
    } else {
      this.value = new SValue(getControlId());
    }
    CharSequence textValue = this.value.getTextValue();
    // HTML text is passed to the view as the parsed result; the HTML flag also turned multiline
    // off in init.
    if (control.isHtml()) {
      textValue = Html.fromHtml(textValue.toString());
    }
    viewContract.setTextValue(textValue);
  }

  @Override
  public SValue getValue() {
    return value;
  }

  @Override
  public String getControlId() {
    return control.getControlId();
  }

  @Override
  public SnappiiFrame getFrame() {
    return control.getFrame();
  }

  /**
   * This label ignores the enabled state and the view listener.
   */
  @Override
  public void setViewEnabled(boolean enabled) {
  }

  @Override
  public void setSViewListener(SViewListener sViewListener) {
  }

  @Override
  public void onAttachedView() {
    // Applies the stored theme font size again when the view attaches.
    updateTextSize();
  }

  /**
   * Alignment code 1 gives horizontal centre, 2 gives END, and any other value, including 0, gives
   * START.
   */
  private int getGravity() {
    int gravity;
    switch (control.getAlignment()) {
      case 1: // center
        gravity = Gravity.CENTER_HORIZONTAL;
        break;
      case 2: // right
        gravity = Gravity.END;
        break;
      default:
        gravity = Gravity.START;
    }
    return gravity;
  }

  @Override
  public void onOrientationChanged() {
    // The size is left alone on rotation for auto-shrink labels; all other labels get the stored
    // theme size again.
    if (!control.isAutoShrink()) {
      updateTextSize();
    }
  }

  private void updateTextSize() {
    viewContract.setCustomTextSize(fontSize);
  }

  @Override
  public void onDetachedView() {
  }
}
