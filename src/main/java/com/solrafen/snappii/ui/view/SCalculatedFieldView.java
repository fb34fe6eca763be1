/*
 * Shows a read-only, non-editable text field whose content is set from code rather than typed by
 * the user. createView assigns the control id and then calls init, which looks that id up in the
 * app config to apply alignment, frame visibility, placeholder, font, visibility and frame. Values
 * go in through setValue, which keeps a copy, shows its text and notifies the attached listener.
 * clear and onDestroyView both work through that same value and listener state.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.interfaces.ViewLifecycleListener;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

public class SCalculatedFieldView extends SEditTextView implements ViewLifecycleListener,
        SCanBeCleared, SView<SValue> {

    /**
     * Starts as DUMMY rather than null. onDestroyView later sets it to null, which is why setValue
     * checks for null.
     */
    protected SViewListener sViewListener = SViewListener.DUMMY;

    private SValue value;
    private SValue defaultValue;

    public SCalculatedFieldView(Context context, String inputThemeName) {
        super(context, inputThemeName);
    }

    public static SView createView(Context context, CalculatedField calculatedField) {
        SCalculatedFieldView calculatedFieldView = new SCalculatedFieldView(context, calculatedField.getInputThemeName());
        // The id must be set before init, because init finds this control's config by
        // getControlId().
        calculatedFieldView.setControlId(calculatedField.getControlId());

        calculatedFieldView.init();

        return calculatedFieldView;
    }

    protected void init() {
        CalculatedField calcField = (CalculatedField) SnappiiApplication.getConfig().getControlById(getControlId());

        int align;
        switch (calcField.getAlignment()) {
            case RIGHT:
                align = Gravity.RIGHT;
                break;
            case CENTER:
                align = Gravity.CENTER;
                break;
            default:
                align = Gravity.LEFT;
        }
        // The horizontal choice is combined with vertical centering, so RIGHT gives Gravity.RIGHT
        // | Gravity.CENTER_VERTICAL. Any alignment other than RIGHT or CENTER falls back to LEFT.
        setGravity(align | Gravity.CENTER_VERTICAL);

        if (!calcField.isShowFrame()) {
            setShowBackground(false);
            setBackgroundColor(Color.TRANSPARENT);
        }

        if (StringUtils.isNotBlank(calcField.getPlaceHolder())) {
            setHint(calcField.getPlaceHolder());
        }

        // don't change style if inputThemeName is not None
        if (calcField.getInputThemeName() == null || "None".equals(calcField.getInputThemeName())) {
            float fontSize = (float) calcField.getFontSize();
            if (fontSize <= 0) {
                Config config = SnappiiApplication.getConfig();
                // A size of zero or less means none was configured, so a scaled default in pixels
                // is used. For example, an init size of 14 with scale 2.0 gives 28 px.
                fontSize = (float) (config.getInitTextSize() * config.getScale());
            }
            setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            if (calcField.getFontColor() != null) {
                setTextColor(calcField.getFontColor());
            }
        }

        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Focus, clicks, long clicks and the cursor are all disabled, so the text can change only
        // through setValue.
        setFocusable(false);
        setFocusableInTouchMode(false);
        setLongClickable(false);
        setClickable(false);
        setCursorVisible(false);

        setTypeface(StylingUtils.getTypeFaceOneOf(calcField.getCustomFontName()),
                StylingUtils.getStyleByName(calcField.getCustomFontStyle()));

        if (!calcField.isVisible()) {
            // INVISIBLE hides the field but keeps its layout space.
            setVisibility(View.INVISIBLE);
        }

        setFrame(calcField.getFrame());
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
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SValue getValue() {
        // Returns a clone tagged with this control's id, so callers cannot change the stored
        // value. The value starts unset, so setValue must run before this or clear.
        return this.value.clone(getControlId());
    }

    @Override
    public void setValue(SValue value) {
        // Stores a clone tagged with this control's id instead of the caller's object.
        this.value = value.clone(getControlId());
        setText(this.value.getTextValue());
        // The listener is told of the change only when it reports wantReceive.
        if (sViewListener != null && sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this.value);
        }
    }

    public SValue getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(SValue defaultValue) {
        this.defaultValue = defaultValue;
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
    public void clear() {
        // Works on a copy that is marked empty. Passing it through setValue updates the shown text
        // and notifies the listener just as a normal change does.
        SValue emptyValue = getValue();
        emptyValue.setEmpty(true);
        setValue(emptyValue);
    }

    @Override
    public void setSViewListener(final SViewListener sViewListener) {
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
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public void onDestroyView() {
        // After this, setValue still updates the text but no longer notifies anyone.
        sViewListener = null;
    }

}
