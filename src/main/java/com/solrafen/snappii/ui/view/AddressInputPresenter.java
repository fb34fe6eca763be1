/*
 * Owns the value of an address input and mirrors it into the view whenever the view or the value
 * is set. A click pushes the configured address list form for a result and passes this input's
 * control id under "table_id".
 */
package com.solrafen.snappii.ui.view;

import android.os.Bundle;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.AbstractListInput;
import com.solrafen.snappii.navigation.NavigationAction;
import com.solrafen.snappii.values.SAddressInputValue;
import com.solrafen.snappii.values.SFormValue;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Holds an address input's value and opens the list of the user's addresses to pick one from; the form takes the
 * picked address back (NavigationAction.SELECT_ADDRESS_FROM_LIST).
 */
public class AddressInputPresenter {
    private final AbstractListInput control;
    private SAddressInputView view;
    private SAddressInputValue value;

    public AddressInputPresenter(AbstractListInput control) {
        this.control = control;
        // Starts with an empty value under this input's control id, so there is a value from the
        // start.
        this.value = new SAddressInputValue(control.getControlId());
    }

    public void setView(SAddressInputView view) {
        this.view = view;
        showValue();
    }

    public SAddressInputValue getValue() {
        return value;
    }

    public void setValue(SAddressInputValue value) {
        // The incoming value is cloned under this input's control id, and null resets it to an
        // empty value.
        this.value = value != null ? value.clone(control.getControlId()) : new SAddressInputValue(control.getControlId());
        showValue();
    }

    public void listInputClick() {
        String listControlId = control.getListControlId();
        // Without a configured list there is nothing to open, so the click only logs.
        if (StringUtils.isBlank(listControlId)) {
            Timber.e("Address input %s has no address list", control.getControlId());
            return;
        }
        Bundle arguments = new Bundle();
        arguments.putString("table_id", control.getControlId());
        SnappiiApplication.getFormManager().pushFormForResult(new SFormValue(listControlId),
                NavigationAction.SELECT_ADDRESS_FROM_LIST, arguments);
    }

    private void showValue() {
        if (view != null) {
            // An empty value shows as blank text.
            view.setText(value.isEmpty() ? "" : value.getTextValue());
        }
    }
}
