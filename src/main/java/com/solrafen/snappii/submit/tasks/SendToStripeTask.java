/*
 * Builds a Stripe card from a submitted card form, checks it, and then either edits a card already
 * saved at Stripe or tokenizes and saves a new one, recording the outcome as an action result. The
 * constructor reads the form once into stripeCard via makeCard. run validates that card and, only
 * if it is valid, hands control to the subclass's sendCardToStripe. The protected edit and add
 * methods are left for subclasses to call; both fill the shared acResult, set the finished flag
 * and publish the result. getDatasourceValues flattens the card, including any id set by a
 * successful save, into a map of non-empty fields.
 */
package com.solrafen.snappii.submit.tasks;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.CardInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.dynamic.ListInputAddEditForm;
import com.solrafen.snappii.network.SyncCallResult;
import com.solrafen.snappii.network.commands.EditCardCommand;
import com.solrafen.snappii.network.commands.SaveCardCommand;
import com.solrafen.snappii.payments.stripe.StripeCard;
import com.solrafen.snappii.payments.stripe.StripePayment;
import com.solrafen.snappii.payments.util.CreditCardValidator;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.values.SAddressInputValue;
import com.solrafen.snappii.values.SBooleanValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;
import com.stripe.model.Token;
import com.stripe.net.RequestOptions;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class SendToStripeTask extends FormSubmitTask {

    /**
     * One result object per task, filled by the invalid-card path in run or by whichever perform
     * method runs; a message is only overwritten when a path sets one.
     */
    private ActionResult acResult = new ActionResult();
    protected Config config;
    /**
     * Built once in the constructor; performAddCardCommand later writes the saved card's id into
     * it, which changes what getDatasourceValues reports.
     */
    protected StripeCard stripeCard;
    protected SFormValue formValue;

    public SendToStripeTask(Config config, FormAction action, SFormValue formValue) {
        super(action, formValue);
        this.config = config;
        this.formValue = formValue;
        // makeCard reads config and formValue, so both assignments must come before this call; it
        // also uses getFormValue() from the superclass, which already holds the same form value.
        stripeCard = makeCard();
    }


    @Override
    public void run() {
        // An invalid card ends the task with a fixed message and makes no network call.
        if (!validateCreditCard()) {
            acResult.setResult("The card data that you entered is invalid");
            acResult.setSuccess(false);
            setSuccessfullyFinished(false);
            setActionResult(acResult);
        } else {
            sendCardToStripe();
        }
    }

    private boolean validateCreditCard() {
        CreditCardValidator mCardValidator = new CreditCardValidator();
        // An empty card id means a new card, so the full card is checked; for a saved card the
        // edit command sends no number or CVC, so only the expiry is checked.
        if (stripeCard.getCardId().isEmpty()) {
            return mCardValidator.validateCard(stripeCard);
        } else {
            return mCardValidator.validateExpiryDate(stripeCard.getExpYear(), stripeCard.getExpMonth());
        }
    }


    protected void performEditCardCommand(boolean isLiveMode) {

        long appId = SnappiiApplication.getInstance().getAppModule().getAppId();
        int userId = SnappiiApplication.getInstance().getUserInfo().getID();

        try {
            // The app and user ids go into the builder as strings, along with the saved card's id
            // and the editable expiry, address and name fields.
            EditCardCommand.EditCardCommandBuilder editCardBuilder =
                    new EditCardCommand.EditCardCommandBuilder(
                            String.valueOf(appId),
                            String.valueOf(userId)
                    );

            EditCardCommand command = editCardBuilder
                    .setStripeCardId(stripeCard.getCardId())
                    .setAddressCity(stripeCard.getAddressCity())
                    .setAddressCountry(stripeCard.getAddressCountry())
                    .setAddressLine1(stripeCard.getAddressLine1())
                    .setAddressLine2(stripeCard.getAddressLine2())
                    .setAddressState(stripeCard.getAddressState())
                    .setAddressZip(stripeCard.getAddressZip())
                    .setExpirationMonth(String.valueOf(stripeCard.getExpMonth()))
                    .setExpirationYear(String.valueOf(stripeCard.getExpYear()))
                    .setCardholderName(stripeCard.getCardholderName())
                    .setUseLiveMode(isLiveMode)
                    .build();

            // A synchronous call; only IOException is caught below, so any runtime exception from
            // it propagates out of the task.
            final SyncCallResult editCardResult = getRequestor().editCard(command);

            boolean withError = editCardResult.hasError();
            if (withError) {
                // On success no message is set, so acResult keeps whatever text it already held.
                acResult.setResult(editCardResult.errorMessage);
            }

            acResult.setSuccess(!withError);
            setSuccessfullyFinished(!withError);

        } catch (IOException e) {
            acResult.setResult("Edit card error");
            acResult.setSuccess(false);
            setSuccessfullyFinished(false);
        }

        setActionResult(acResult);
    }


    protected void performAddCardCommand(boolean isLiveMode) {

        long appId = SnappiiApplication.getInstance().getAppModule().getAppId();
        int userId = SnappiiApplication.getInstance().getUserInfo().getID();

        // The publishable key lets StripePayment exchange the card data for a token, and only the
        // token id is passed on to saveCard.
        String apiKey = config.getPaymentSettings().getPublishableKey();
        RequestOptions requestOptions = new RequestOptions.RequestOptionsBuilder().setApiKey(apiKey).build();
        StripePayment paymentProcess = new StripePayment(requestOptions);

        try {
            Token token = paymentProcess.createToken(stripeCard);

            SaveCardCommand.SaveCardCommandBuilder commandBuilder = new SaveCardCommand.SaveCardCommandBuilder(
                    String.valueOf(appId),
                    String.valueOf(userId)
            );
            SaveCardCommand saveCardCommand = commandBuilder.setStripeToken(token.getId())
                    .setUseLiveMode(isLiveMode)
                    .build();

            final SyncCallResult saveCardResult = getRequestor().saveCard(saveCardCommand);

            boolean withError = saveCardResult.hasError();

            if (withError) {
                acResult.setResult(saveCardResult.errorMessage);
            } else {
                // Storing the returned id makes a later getDatasourceValues include StripeId and
                // leave out CvcCode.
                String cardId = parseCardId(saveCardResult.validResponse);
                stripeCard.setCardId(cardId);
            }
            acResult.setSuccess(!withError);
            setSuccessfullyFinished(!withError);

        } catch (Exception e) {
            acResult.setResult("Add card error: " + e.getMessage());
            acResult.setSuccess(false);
            setSuccessfullyFinished(false);
        }
        setActionResult(acResult);
    }

    /**
     * Expects a body shaped like {"cardId":{"value":"..."}} and returns the inner string; if
     * either key is absent it returns "". Text that is not a JSON object throws, and
     * performAddCardCommand catches that.
     */
    private String parseCardId(String response) {
        String result = "";
        final JsonParser jsonParser = new JsonParser();
        final JsonElement jsonElement = jsonParser.parse(response);
        final JsonObject cardObject = jsonElement.getAsJsonObject();
        if (cardObject != null && cardObject.has("cardId")) {
            final JsonObject cardIdObject = cardObject.getAsJsonObject("cardId");
            if (cardIdObject.has("value")) {
                result = cardIdObject.get("value").getAsString();
            }
        }
        return result;
    }

    protected Map<String, String> getDatasourceValues() {

        CreditCardValidator mCardValidator = new CreditCardValidator();
        String cardBrand = "";
        // A number containing '*' gets no brand lookup; cardBrand stays "" and the Brand entry is
        // then dropped by setValueIfExist.
        if (!stripeCard.getNumber().contains("*")) {
            cardBrand = mCardValidator.getType(stripeCard.getNumber());
        }

        Map<String, String> datasourceValues = new HashMap<>();
        setValueIfExist(datasourceValues, "Number", stripeCard.getNumber());
        // The month and year are always put, even when they are 0, since "0" is not empty; for
        // example, a month of 0 is stored as "0".
        setValueIfExist(datasourceValues, "ExpMonth", String.valueOf(stripeCard.getExpMonth()));
        setValueIfExist(datasourceValues, "ExpYear", String.valueOf(stripeCard.getExpYear()));
        // a card saved at Stripe is paid with by its id: its security code is not kept after that
        if (stripeCard.getCardId().isEmpty()) {
            setValueIfExist(datasourceValues, "CvcCode", stripeCard.getCVC());
        }
        setValueIfExist(datasourceValues, "AddressLine1", stripeCard.getAddressLine1());
        setValueIfExist(datasourceValues, "AddressLine2", stripeCard.getAddressLine2());
        setValueIfExist(datasourceValues, "AddressCity", stripeCard.getAddressCity());
        setValueIfExist(datasourceValues, "AddressState", stripeCard.getAddressState());
        setValueIfExist(datasourceValues, "AddressCountry", stripeCard.getAddressCountry());
        setValueIfExist(datasourceValues, "AddressZip", stripeCard.getAddressZip());
        setValueIfExist(datasourceValues, "CardholderName", stripeCard.getCardholderName());
        setValueIfExist(datasourceValues, "StripeId", stripeCard.getCardId());
        setValueIfExist(datasourceValues, "Brand", cardBrand);
        return datasourceValues;
    }

    /**
     * Leaves out empty strings so that absent fields have no key at all; callers must pass
     * non-null values, since value.equals is called first.
     */
    private void setValueIfExist(Map<String, String> datasourceValues, String key, String value) {
        if (!value.equals("")) {
            datasourceValues.put(key, value);
        }
    }

    private StripeCard makeCard() {

        // The control is either a card input itself or a list add/edit form wrapping one; both
        // branches cast to CardInput, so any other control type throws ClassCastException.
        Control paymentControl = config.getControlById(formValue.getControlId());

        CardInput carInput;

        if (paymentControl instanceof ListInputAddEditForm) {
            carInput = (CardInput)((ListInputAddEditForm)paymentControl).getListInputControl();
        } else {
            carInput = (CardInput) paymentControl;
        }

        SValue cardNum = getFormValue().getValueByControlId(carInput.getCardNumberCtrlId());
        SValue cvcCode = getFormValue().getValueByControlId(carInput.getCvcCtrlId());
        SValue expMonth = getFormValue().getValueByControlId(carInput.getExpMonthCtrlId());
        SValue expYear = getFormValue().getValueByControlId(carInput.getExpYearCtrlId());
        SAddressInputValue billingAddress = (SAddressInputValue) getFormValue().getValueByControlId(carInput.getBillingAddressCtrlId());
        SValue cardholderName = getFormValue().getValueByControlId(carInput.getCardholderNameCtrlId());
        SBooleanValue rememberCard = (SBooleanValue) getFormValue().getValueByControlId(carInput.getRememberCardCtrlId());
        // A StripeId in the datasource item's raw values marks a card already saved at Stripe;
        // without it the card id is "" and the card is treated as new.
        final Object stripeCardId = getFormValue().getDatasourceItem().getRawValues().get("StripeId");

        StripeCard card = new StripeCard();

        card.setNumber(cardNum == null ? "" : cardNum.getTextValue());

        // A non-numeric month or year resets both to 0; for example, month "03" and year "abc"
        // give 0 and 0, while "03" alone would parse to 3.
        try {
            card.setExpMonth(expMonth == null ? 0 : Integer.valueOf(expMonth.getTextValue()));
            card.setExpYear(expYear == null ? 0 : Integer.valueOf(expYear.getTextValue()));
        } catch (NumberFormatException ex) {
            card.setExpMonth(0);
            card.setExpYear(0);
        }

        card.setCVC(cvcCode == null ? "" : cvcCode.getTextValue());

        // The address fields are only copied when a non-empty billing address was entered.
        if (billingAddress != null && !billingAddress.isEmpty()) {
            card.setAddressLine1(billingAddress.getAddress().getLine1());
            card.setAddressLine2(billingAddress.getAddress().getLine2());
            card.setAddressCity(billingAddress.getAddress().getCity());
            card.setAddressState(billingAddress.getAddress().getState());
            card.setAddressCountry(billingAddress.getAddress().getCountry());
            card.setAddressZip(billingAddress.getAddress().getZip());
        }

        card.setCardholderName(cardholderName == null ? "" : cardholderName.getTextValue());
        // A missing checkbox value counts as not remembering the card.
        card.setRememberCard(rememberCard != null && rememberCard.isChecked());
        card.setCardId(stripeCardId == null ? "" : (String) stripeCardId);

        return card;
    }


    /**
     * Called by run only after validateCreditCard passes; the implementation decides what to send
     * and is expected to publish an action result.
     */
    abstract void sendCardToStripe();

}
