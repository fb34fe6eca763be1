/*
 * A two-state input that behaves as a radio button: a tap can check it but not uncheck it, and
 * every setChecked call reports the held value to a listener that wants it. setValue copies the
 * incoming value under this control's id and checks the button only when the copy is checked and
 * not empty. createView sets the control, id, font, frame and both yes/no image URIs before
 * loadIcon runs.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.widget.CompoundButton;

import com.solrafen.snappii.config.controls.RadioInput;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SRadioInputValue;

public class SRadioInputView extends TwoStateInputView<SRadioInputValue> {
    private SRadioInputValue value;
    private RadioInput control;

    public SRadioInputView(Context context) {
        super(context);
    }

    public static SView createView(Context context, RadioInput control) {
        SRadioInputView sCompoundButton = new SRadioInputView(context);
        sCompoundButton.setControl(control);
        sCompoundButton.setControlId(control.getControlId());
        sCompoundButton.setTypeface(StylingUtils.getTypeFaceOneOf(control.getCustomFontName()),
                StylingUtils.getStyleByName(control.getCustomFontStyle()));
        sCompoundButton.setFrame(control.getFrame());
        sCompoundButton.setYesImageUri(control.getYesImage());
        sCompoundButton.setNoImageUri(control.getNoImage());
        sCompoundButton.loadIcon();
        return sCompoundButton;
    }

    @Override
    public SRadioInputValue getValue() {
        return value;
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
    public void setValue(SRadioInputValue value) {
        // A null value is ignored, leaving the previous value and checked state in place.
        if(value==null) {
            return;
        }
        this.value = value.clone(getControlId());
        // An empty value always shows as unchecked, even if its checked flag is true.
        setChecked(this.value.isChecked() && !this.value.isEmpty());

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        super.onCheckedChanged(buttonView, isChecked);
        // Only a change to checked is copied into the value; unchecking leaves the value's flag as
        // it was.
        if(isChecked && !value.isChecked()) {
            this.value.setChecked(isChecked);
        }
    }

    public void toggle() {
        // Skipping super.toggle when already checked is what stops a tap from unchecking the
        // button.
        if(!isChecked())
            super.toggle();
    }

    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // The listener receives the held value, which setValue has already replaced with the new
        // clone before calling this.
        if(sViewListener !=null && sViewListener.wantReceive())
            sViewListener.onValueChanged(value);
    }

    public RadioInput getControl() {
        return control;
    }

    public void setControl(RadioInput control) {
        this.control = control;
    }
}
