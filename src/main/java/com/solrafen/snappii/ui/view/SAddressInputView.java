/*
 * Shows a chosen address as a single-line, non-focusable text field; tapping it hands control to
 * an AddressInputPresenter instead of opening the keyboard. The presenter holds the value and the
 * view registers itself with it on construction; setValue() passes the value to the presenter and
 * then tells the SViewListener, if that listener wants updates.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.AddressInput;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SAddressInputValue;

import org.apache.commons.lang3.StringUtils;

public class SAddressInputView extends SEditTextView implements View.OnClickListener, SCanBeCleared, SView<SAddressInputValue> {

    private final String TAG = SAddressInputView.class.getSimpleName();

    /**
     * Owns the address value; the constructor calls setView() so the presenter can reach this
     * view.
     */
    private AddressInputPresenter presenter;
    /**
     * Defaults to SViewListener.DUMMY so setValue() can call it without a null check.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;

    private UserInputListener userInputListener;

    public SAddressInputView(Context context, AddressInputPresenter presenter, String themeName) {
        super(context, themeName);
        this.presenter = presenter;
        this.presenter.setView(this);
    }

    public static SAddressInputView createView(Context context, AddressInput addressInput, AddressInputPresenter presenter) {
        // Pixel font size is the configured initial size times the config scale, e.g. 14 × 1.5 =
        // 21 px.
        float fontSize = (float) (SnappiiApplication.getConfig().getInitTextSize() * SnappiiApplication.getConfig().getScale());

        SAddressInputView view = new SAddressInputView(context, presenter, addressInput.getInputThemeName());
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        Typeface font = StylingUtils.getTypeFaceOneOf(addressInput.getCustomFontName());
        int fontStyle = StylingUtils.getStyleByName(addressInput.getCustomFontStyle());
        view.setTypeface(font, fontStyle);
        view.setControlId(addressInput.getControlId());
        view.setRequired(addressInput.isRequired());
        view.setFrame(addressInput.getFrame());
        // The view is its own click listener, and with focus disabled a tap reaches onClick()
        // without bringing up text entry.
        view.setOnClickListener(view);
        view.setSingleLine();
        view.setFocusable(false);
        if (StringUtils.isNotBlank(addressInput.getPlaceholder())) {
            view.setHint(addressInput.getPlaceholder());
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored while the view is disabled or has no presenter.
        if(isViewEnabled() && presenter != null) {
            presenter.listInputClick();
        }
    }

    @Override
    public void clear() {
        // Replaces the value with a new SAddressInputValue that carries only the control id; it
        // goes through setValue() so the listener is notified.
        setValue(new SAddressInputValue(controlId));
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
    public SAddressInputValue getValue() {
        // Returns null when no presenter is set.
        return presenter != null ? presenter.getValue() : null;
    }

    @Override
    public void setValue(SAddressInputValue value) {
        if (presenter != null) {
            presenter.setValue(value);
        }
        // The listener is notified even when there is no presenter to store the value.
        if(sViewListener.wantReceive()) {
            sViewListener.onValueChanged(value);
        }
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
    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
    }

    @Override
    public boolean isViewEnabled() {
        return super.isViewEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        super.setViewEnabled(enabled);
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public void setUserInputListener(UserInputListener userInputListener) {
        this.userInputListener = userInputListener;
    }
}
