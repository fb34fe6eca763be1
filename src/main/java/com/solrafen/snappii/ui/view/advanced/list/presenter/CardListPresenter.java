/*
 * Presenter for a list of saved payment cards. Clicking a row copies its raw fields into a
 * credit-card input value, wraps that in a form value under this control's id, and pops the
 * current form with it. Deleting a row first sends an asynchronous delete-saved-card request when
 * the row has a non-empty "StripeId", then lets the parent remove the row. The remote call runs
 * independently of the local removal, and its failures are only logged.
 */
package com.solrafen.snappii.ui.view.advanced.list.presenter;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.commands.DeleteSavedCardCommand;
import com.solrafen.snappii.ui.view.advanced.list.view.AdvancedControlView;
import com.solrafen.snappii.values.SCardInputValue;
import com.solrafen.snappii.values.SFormValue;

import java.io.IOException;

import timber.log.Timber;

public class CardListPresenter extends AdvancedListPresenterImpl {

    public CardListPresenter(AdvancedControl control,
                             DatasourceItem item,
                             DataSourceDataProvider dataProvider,
                             DataLoader dataLoader,
                             NewSnappiiRequestor requestor,
                             DataSourceInteractor dataSourceInteractor,
                             AdvancedControlView view) {
        super(control, item, dataProvider, dataLoader, requestor, dataSourceInteractor, view);
    }

    @Override
    public void onItemClick(int pos) {
        // The parent's click handling runs before this method reads the row and pops the form.
        super.onItemClick(pos);
        DatasourceItem item = getDataProvider().getItem(pos);
        final String controlId = getControl().getControlId();

        SCardInputValue cardInputValue = new SCardInputValue(controlId);
        SCardInputValue.CreditCard creditCard = new SCardInputValue.CreditCard();
        // Each setter returns the card, so the chain fills one object. Every value comes straight
        // from the row's raw map under a fixed column key, with no conversion.
        creditCard.setNumber(item.getRawValues().get("Number"))
                .setExpMonth(item.getRawValues().get("ExpMonth"))
                .setExpYear(item.getRawValues().get("ExpYear"))
                .setCvc(item.getRawValues().get("CvcCode"))
                .setBrand(item.getRawValues().get("Brand"))
                .setCardId(item.getRawValues().get("StripeId"))
                .setAddressLine1(item.getRawValues().get("AddressLine1"))
                .setAddressLine2(item.getRawValues().get("AddressLine2"))
                .setAddressCity(item.getRawValues().get("AddressCity"))
                .setAddressState(item.getRawValues().get("AddressState"))
                .setAddressCountry(item.getRawValues().get("AddressCountry"))
                .setAddressZip(item.getRawValues().get("AddressZip"))
                .setCardholderName(item.getRawValues().get("CardholderName"));
        cardInputValue.setCreditCard(creditCard);

        // The form value uses the same control id as the card value, so whoever receives the
        // popped form sees the card under this control.
        SFormValue formValue = new SFormValue(controlId);
        formValue.addControlValue(cardInputValue);

        SnappiiApplication.getFormManager().popForm(formValue, true);
    }

    @Override
    public void deleteItem(int pos) {
        String cardId = getDataProvider().getItem(pos).getRawValues().get("StripeId");
        // A row with an empty card id has no remote card, so only the local row is deleted.
        if (!cardId.isEmpty()) {
            deleteCardFromStripe(cardId);
        }
        // Local removal runs right after the request is sent, without waiting for its result.
        super.deleteItem(pos);
    }

    private void deleteCardFromStripe(String cardId) {
        long appId = SnappiiApplication.getInstance().getAppModule().getAppId();
        int userId = SnappiiApplication.getInstance().getUserInfo().getID();
        boolean isLive = SnappiiApplication.getConfig().getPaymentSettings().isLiveMode();
        // The builder takes app and user ids as strings, and the live-mode flag from the payment
        // settings decides which mode the deletion targets.
        DeleteSavedCardCommand command = new DeleteSavedCardCommand.DeleteSavedCardCommandBuilder(String.valueOf(appId), String.valueOf(userId))
                .setStripeCardId(cardId)
                .setUseLiveMode(isLive)
                .build();
        try {
            // Both a synchronous IOException and an asynchronous error end only in a debug log,
            // and a successful result is ignored, so the user is never told whether the remote
            // deletion worked.
            getRequestor().deleteSavedCard(command, new AsyncHandler<String>() {
                @Override
                public void onError(Exception e) {
                    Timber.d(e, "on deleteCardFromStripe");
                }

                @Override
                public void onSuccess(String result) {
                }
            });
        } catch (IOException e) {
            Timber.d(e, "on deleteCardFromStripe");
        }
    }
}
