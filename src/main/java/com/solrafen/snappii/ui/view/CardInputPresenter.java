/*
 * Owns the value of a card input and drives the card view. setView configures the view from the
 * control, then showValue renders either a placeholder or the selected card with its number
 * masked. A click pushes a form for a result, with the control id under "table_id": the saved card
 * list when one is configured, otherwise this input's own form for entering a new card.
 */
package com.solrafen.snappii.ui.view;

import android.os.Bundle;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.AbstractListInput;
import com.solrafen.snappii.config.controls.CardInput;
import com.solrafen.snappii.navigation.NavigationAction;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SCardInputValue;
import com.solrafen.snappii.values.SFormValue;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds a card input's value and shows it in the card view; a click opens the list of the user's saved cards, or
 * the form to enter a new card when the input has no list. The form takes the result back.
 */
public class CardInputPresenter {
    private final AbstractListInput control;
    private SCardInputView view;
    private SCardInputValue value;

    public CardInputPresenter(AbstractListInput control, NewSnappiiRequestor requestor) {
        this.control = control;
        // Starts with an empty value under this input's control id, so showValue always has a
        // value to read.
        this.value = new SCardInputValue(control.getControlId());
    }

    public void setView(SCardInputView view) {
        this.view = view;
        view.init(control);
        if (control instanceof CardInput) {
            view.setHeader(((CardInput) control).getHeader());
        }
        view.setSelectButtonName(Utils.getLocalString("selectButton", "Select"));
        showValue();
    }

    public SCardInputValue getValue() {
        return value;
    }

    public void setValue(SCardInputValue value) {
        // Incoming values are cloned under this input's control id; null resets the input to an
        // empty value.
        this.value = value != null ? value.clone(control.getControlId()) : new SCardInputValue(control.getControlId());
        showValue();
    }

    public void listInputClick() {
        Bundle arguments = new Bundle();
        arguments.putString("table_id", control.getControlId());
        String listControlId = control.getListControlId();
        if (StringUtils.isNotBlank(listControlId)) {
            SnappiiApplication.getFormManager().pushFormForResult(new SFormValue(listControlId),
                    NavigationAction.SELECT_CREDIT_CARD_FROM_LIST, arguments);
        } else {
            SnappiiApplication.getFormManager().pushFormForResult(new SFormValue(control.getControlId()),
                    NavigationAction.ADD_CREDIT_CARD_FORM, arguments);
        }
    }

    private void showValue() {
        if (view == null) {
            return;
        }
        // The progress indicator is hidden whenever a value is rendered.
        view.changeProgressbarVisibility(false);
        SCardInputValue.CreditCard card = value.getCreditCard();
        // A value without card details is treated like an empty one and shows the placeholder;
        // only CardInput controls have a placeholder, and other controls show blank.
        if (value.isEmpty() || card == null) {
            String placeholder = control instanceof CardInput ? ((CardInput) control).getPlaceholder() : "";
            view.setMode(SCardInputView.CardViewMode.NO_VALUE)
                    .setCardNumber(placeholder)
                    .setCardBrand("");
        } else {
            view.setMode(SCardInputView.CardViewMode.VALUE_SELECTED)
                    .setCardNumber(maskNumber(card.getNumber()))
                    .setCardBrand(StringUtils.defaultString(card.getBrand()));
        }
    }

    private static String maskNumber(String number) {
        if (number == null) {
            return "";
        }
        String digits = number.replaceAll("\\s", "");
        // Whitespace is removed and all but the last four digits are hidden: "4111 1111 1111 1234"
        // gives "**** 1234", while "1234" or anything shorter is shown as it is.
        return digits.length() > 4 ? "**** " + digits.substring(digits.length() - 4) : digits;
    }
}
