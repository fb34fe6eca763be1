/*
 * Turns a config control into a button that shows either its own text or a remotely loaded image,
 * chosen from the control type. The constructor runs init, which picks the button type and theme
 * and wires clicks, and then applyTheme, which styles text buttons. setValue pushes a value's text
 * or image path and its enabled flag into the view. Image paths are loaded through Glide into a
 * target that wraps the drawable with a press colour. A linked label mirrors the button's enabled
 * state and alpha (and its visibility for image buttons) and forwards its touches to the button,
 * while clicks are throttled before they reach the listener.
 */
package com.solrafen.snappii.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.themes.ButtonTheme;
import com.solrafen.snappii.imageloader.GlideApp;
import com.solrafen.snappii.interfaces.HasLinkedLabel;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.interfaces.ViewLifecycleListener;
import com.solrafen.snappii.ui.drawable.CustomStateListDrawable;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SImageValue;

import org.apache.commons.lang3.StringUtils;

@SuppressLint("AppCompatCustomView")
public class SCustomButtonView<T extends SImageValue, CONTROL extends Control> extends Button implements View.OnClickListener, HasLinkedLabel, ViewLifecycleListener, SClickable, SView<T> {
    /**
     * Last value given to setValue; null until then.
     */
    protected T value;
    private String controlId;
    private SnappiiFrame frame;
    private SButtonListener listener;
    private ButtonTheme theme;
    private CONTROL control;
    protected ButtonType buttonType;
    /**
     * Time in milliseconds of the last click that was passed on; 0 until the first one.
     */
    private long mLastClickTime = 0;
    private SView linkedLabel;
    /**
     * Last image path requested, kept so that setting the same path again does not reload it.
     */
    private String imageUrl = null;

    public SCustomButtonView(Context context, CONTROL control) {
        super(context);
        this.control = control;
        init();
        // applyTheme reads buttonType and theme, which init sets, so init must run first.
        applyTheme();
    }

    protected void init() {
        setFrame(control.getFrame());
        setControlId(control.getControlId());

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ControlType controlType = control.getControlType();

        // Only BUTTON_TEXT gives a text button; every other control type, including a null one,
        // gives an image button.
        if (ControlType.BUTTON_TEXT.equals(controlType)) {
            buttonType = ButtonType.TEXT_BUTTON;
        } else {
            buttonType = ButtonType.IMAGE_BUTTON;
        }

        // The control's own theme is used only for text buttons; image buttons always take the
        // app-wide button theme.
        if (ButtonType.TEXT_BUTTON.equals(buttonType) && (control.getTheme() != null)) {
            theme = control.getTheme();
        } else {
            theme = SnappiiApplication.getAppTheme().getButtonTheme();
        }

        ViewUtils.clearStateListAnimator(this);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
        setClickable(true);
        setOnClickListener(this);
    }

    /**
     * Image buttons get zero padding so the background image fills the view; only text buttons get
     * the theme's padding, colour, background and font.
     */
    private void applyTheme() {
        if (ButtonType.IMAGE_BUTTON.equals(buttonType)) {
            setPadding(0, 0, 0, 0);
        } else {
            setFocusable(false);
            int horizontalPadding = getTheme().getTextPaddingHorizontal();
            int verticalPadding = getTheme().getTextPaddingVertical();
            setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            setTextColor(getTheme().getTextColor());
            setBackground(getTheme().getBackgroundDrawable());
            initFont();
        }
    }

    public CONTROL getControl() {
        return control;
    }

    private void initFont() {
        float initTextSize = SnappiiApplication.getConfig().getInitTextSize();

        // Size in pixels is (initTextSize - 2) * scale, e.g. 16 and 1.5 give 14 * 1.5 = 21 px.
        float textSize = (float) ((initTextSize - 2) * SnappiiApplication.getConfig().getScale());
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // The control's custom font wins, then the app's global font, with "Verdana" passed as the
        // alternative.
        String fontName = control.getCustomFontName();
        if (fontName == null) {
            fontName = SnappiiApplication.getAppTheme().getGlobalFont();
        }
        setTypeface(StylingUtils.getTypeFaceOneOf(fontName, "Verdana"));
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    public void setValue(T value) {
        this.value = value;
        // value must be non-null here; for image buttons an empty path keeps whatever image was
        // loaded before.
        switch (buttonType) {
            case TEXT_BUTTON:
                setText(this.value.getTextValue());
                break;
            case IMAGE_BUTTON:
                if (!value.getPath().isEmpty()) {
                    setIcon(this.value.getPath());
                }
                break;
        }
        // Enabled state is applied after the content, which also updates the linked label through
        // setEnabled.
        setViewEnabled(this.value.isEnabled());
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enable) {
        setEnabled(enable);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Returning early on an unchanged state skips redundant alpha, clickable and label
        // updates; a new view is already enabled, so enabling it does nothing.
        if (isEnabled() == enabled) {
            return;
        }
        super.setEnabled(enabled);
        // A disabled button is dimmed to a fixed alpha, and the same alpha goes to the label so
        // both match.
        float alphaValue = (enabled) ? 1.0f : 0.27450982f;
        setAlpha(alphaValue);
        setClickable(enabled);

        if (linkedLabel != null) {
            linkedLabel.setViewEnabled(enabled);
            ((View) linkedLabel).setAlpha(alphaValue);
        }
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // A text button's label was made invisible in setLinkedLabel, so its visibility is
        // mirrored only for image buttons.
        if (linkedLabel != null && !ButtonType.TEXT_BUTTON.equals(buttonType)) {
            ((View) linkedLabel).setVisibility(visibility);
        }
    }

    @Override
    public void onClick(View v) {
        //предотвращаем множественые нажатия.
        if (!Utils.canPreformSecondClick(mLastClickTime)) {
            return;
        }
        // The time is recorded only for accepted clicks, so rejected taps do not extend the
        // blocking window.
        mLastClickTime = System.currentTimeMillis();
        if (listener != null) {
            listener.onSButtonClick(this);
        }
    }

    @Override
    public void setSButtonClickListener(SButtonListener l) {
        listener = l;
    }

    public SButtonListener getSButtonClickListener() {
        return listener;
    }

    /**
     * Ignored: clicks reach callers only through setSButtonClickListener.
     */
    @Override
    public void setSViewListener(SViewListener listener) {

    }

    @Override
    public void onDestroyView() {
        // Dropping the listener stops clicks from being delivered after the view is destroyed.
        listener = null;
    }

    private int linesInText(String _text) {
        // "a\nb" gives 2; null or empty text counts as one line.
        return StringUtils.isNotEmpty(_text) ? StringUtils.countMatches(_text, "\n") + 1 : 1;
    }

    public void setText(String text) {
        int lines = linesInText(text);
        setSingleLine(lines == 1);
        setLines(lines);
        // text must be non-null here even though linesInText accepts null.
        text = text.replace("\n", System.getProperty("line.separator"));
        super.setText(text);
    }

    // --- Ниже код для установки изображения ---
    protected void setIcon(String imageRelativeURL) {

        // The first call always loads, since imageUrl starts null; repeating the same path returns
        // without a new request.
        if (this.imageUrl != null) {
            if (this.imageUrl.equals(imageRelativeURL)) {
                return;
            }
        }

        this.imageUrl = imageRelativeURL;

        // A press colour of -1 means the theme sets none, so a fixed fallback colour is used.
        int colour = getTheme().getPressColor() != -1 ? getTheme().getPressColor() : 0xFFFFBB00;

        GlideApp.with(getContext())
                .load(imageRelativeURL)
                .fitCenter()
                .into(new DrawableTarget(this, colour).waitForLayout().clearOnDetach());
    }

    /**
     * Glide target that puts the loaded image into the view's background, not its compound
     * drawables.
     */
    private static class DrawableTarget extends ViewTarget<View, Drawable> {

        private int pressedColor;

        DrawableTarget(View view, int pressedColor) {
            super(view);
            this.pressedColor = pressedColor;
        }

        @Override
        public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
            CustomStateListDrawable stateListDrawable = new CustomStateListDrawable(
                    PorterDuff.Mode.MULTIPLY);

            // setIcon already replaces -1, so the fallback here only matters for other callers.
            stateListDrawable.setPressColor((pressedColor != -1) ? pressedColor : 0xFFFFBB00);

            // The pressed entry is added before the wildcard, which matches every state, and both
            // use the same drawable, so only the press colour and MULTIPLY mode set the pressed
            // look apart.
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, drawable);
            stateListDrawable.addState(StateSet.WILD_CARD, drawable);
            view.setBackground(stateListDrawable);
        }
    }
    // --- Выше код для установки изображения ---

    public enum ButtonType {
        TEXT_BUTTON, IMAGE_BUTTON
    }

    public ButtonType getButtonType() {
        return buttonType;
    }

    public ButtonTheme getTheme() {
        return theme;
    }

    public void setTheme(ButtonTheme theme) {
        this.theme = theme;
    }

    @Override
    public SView getLinkedLabel() {
        return linkedLabel;
    }

    @Override
    public void setLinkedLabel(SView label) {
        // Forwarding the label's touches into dispatchTouchEvent makes pressing the label press
        // the button, and returning the button's result lets it consume the event.
        linkedLabel = label;
        //
        //        Intercepting label's touches in order to provide proper button layer functionality
        //
        if (linkedLabel != null) {
            ((View) linkedLabel).setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return dispatchTouchEvent(event);
                }
            });
        }
        // A text button draws its own text, so the label is hidden; an image button copies its
        // current enabled state, visibility and alpha onto the label at link time, because
        // setEnabled only updates the label on a change.
        switch (buttonType) {
            case TEXT_BUTTON:
                if (linkedLabel != null) {
                    ((View) linkedLabel).setVisibility(INVISIBLE);
                }
                break;
            case IMAGE_BUTTON:
                if (linkedLabel != null) {
                    boolean enabled = isEnabled();
                    linkedLabel.setViewEnabled(enabled);
                    float alphaValue = (enabled) ? 1.0f : 0.27450982f;
                    ((View) linkedLabel).setVisibility(getVisibility());
                    ((View) linkedLabel).setAlpha(alphaValue);
                }
                break;
            default:
                break;
        }
    }
}
