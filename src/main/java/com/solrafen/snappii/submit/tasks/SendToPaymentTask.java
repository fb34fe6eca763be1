/*
 * Charges a payment for a form whose control is a PaymentControl, through the gateway named in the
 * payment settings. Only "Stripe" is handled. run checks the connection and calls sendToPayment,
 * which picks an address from the form values, builds a card with makeCard, asks a payment source
 * for payment details and charges them through a charge service. On success, run clears the user's
 * shopping cart rows when the control's payment source type is "shoppingCart", and clears the
 * control's stored cards. Unlike the other submit tasks, an offline run still records a failed
 * result.
 */
package com.solrafen.snappii.submit.tasks;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.PaymentSettings;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.HasPaymentField;
import com.solrafen.snappii.config.controls.PaymentControl;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.query.RemoveDataQuery;
import com.solrafen.snappii.payments.ChargeService;
import com.solrafen.snappii.payments.PaymentConfirmation;
import com.solrafen.snappii.payments.PaymentDetails;
import com.solrafen.snappii.payments.sources.PaymentSourceFactory;
import com.solrafen.snappii.payments.sources.PaymentSourceImpl;
import com.solrafen.snappii.payments.stripe.StripeCard;
import com.solrafen.snappii.payments.stripe.StripeChargeServiceFactory;
import com.solrafen.snappii.submit.actionResult.PaymentActionResult;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SAddressInputValue;
import com.solrafen.snappii.values.SCardInputValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class SendToPaymentTask extends FormSubmitTask {

    /**
     * Source of the payment settings, the controls looked up by id and the data sources.
     */
    private Config config;

    public SendToPaymentTask(Config config, FormAction action, SFormValue formValue) {
        super(action, formValue);
        this.config = config;
    }

    @Override
    public void run() {
        PaymentActionResult res;
        if (Utils.isConnected()) {
            res = sendToPayment();
            setSuccessfullyFinished(res.isSuccess());
            if (res.isSuccess()) {
                PaymentControl paymentControl = (PaymentControl) config.getControlById(getFormValue().getControlId());
                // The comparison with "shoppingCart" is exact. Other source types leave the cart
                // untouched.
                if (paymentControl != null && paymentControl.getPaymentSourceType().equals("shoppingCart")) {
                    clearShoppingCart();
                }
                paymentControl.clearUserCards();
            }
        } else {
            // Offline gives a failed PaymentActionResult with no message.
            setSuccessfullyFinished(false);
            res = new PaymentActionResult();
            res.setSuccess(false);
        }
        setActionResult(res);
    }

    /**
     * Deletes the rows of the data source with id -2 whose "snappii_userid" field equals the
     * current user's id. Nothing happens when that data source is missing from the config.
     */
    private void clearShoppingCart() {
        DataSource dataSource;
        dataSource = config.getDataSourceById(-2);
        if (dataSource != null) {
            RemoveDataQuery query = new RemoveDataQuery();
            query.setDataSourceId(dataSource.getId());
            List<WhereItem> whereItems = new ArrayList<>();
            DataField userIdField = dataSource.getFieldById("snappii_userid");
            whereItems.add(new WhereItem(userIdField, AdvancedSearchCondition.EQUALS, String.valueOf(SnappiiApplication.getInstance().getUserInfo().getID()), "AND"));
            query.setWhereItems(whereItems);
            DataSourceManager.getInstance().remove(query, null);
        }
    }

    /**
     * Checks run in order: payment settings present, control is a PaymentControl, gateway is
     * "Stripe". The first check that fails sets the message. For example, a blank gateway gives
     * "Payments via EMPTY_GATEWAY are not supported".
     */
    private PaymentActionResult sendToPayment() {
        PaymentActionResult res = new PaymentActionResult();
        PaymentSettings paymentSettings = config.getPaymentSettings();
        if (paymentSettings == null) {
            res.setSuccess(false);
            res.setResult("Payments are not configured for the application");
        } else {
            Control control = config.getControlById(getFormValue().getControlId());
            if (control instanceof PaymentControl) {
                if ("Stripe".equals(paymentSettings.getGateway())) {
                    SAddressInputValue.Address address = new SAddressInputValue.Address();
                    // The last address input with a non-null address wins. With none, an empty
                    // Address is passed to the payment source.
                    for (SValue value : getFormValue().getValues()) {
                        if (value instanceof SAddressInputValue) {
                            SAddressInputValue.Address addressVal = ((SAddressInputValue) value).getAddress();
                            if (addressVal != null) {
                                address = addressVal;
                            }
                        }
                    }

                    StripeCard card = makeCard(getFormValue());
                    PaymentControl paymentControl = (PaymentControl) control;
                    int userId = SnappiiApplication.getInstance().getUserInfo().getID();
                    PaymentSourceImpl paymentSource = PaymentSourceFactory.getChoiceSourceImpl(paymentSettings, paymentControl, getFormValue(), userId);
                    PaymentDetails details;
                    // Failing to build payment details returns at once with the exception's
                    // message, and no charge is attempted.
                    try {
                        details = paymentSource.getPaymentDetails(address);
                    } catch (IOException | PaymentDetails.InsufficientPaymentInfoException | PaymentDetails.WrongAddressException e) {
                        res.setSuccess(false);
                        res.setResult(e.getMessage());
                        return res;
                    }
                    StripeChargeServiceFactory chargeServiceFactory = new StripeChargeServiceFactory(
                            paymentSettings.getPublishableKey(), card, getRequestor());
                    ChargeService chargeService = chargeServiceFactory.getChargeService();
                    PaymentConfirmation paymentConfirmation;
                    // A declined confirmation passes on its own error message, while any exception
                    // becomes the generic "Payment error".
                    try {
                        paymentConfirmation = chargeService.charge(details);
                        if (paymentConfirmation.isSuccess()) {
                            res.setSuccess(true);
                        } else {
                            res.setSuccess(false);
                            res.setResult(paymentConfirmation.getErrorMessage());
                        }
                    } catch (Exception e) {
                        Timber.e(e, "sendToPayment");
                        res.setSuccess(false);
                        res.setResult("Payment error");
                    }
                } else {
                    String gateway = StringUtils.isBlank(paymentSettings.getGateway()) ? "EMPTY_GATEWAY" : paymentSettings.getGateway();
                    res.setSuccess(false);
                    res.setResult("Payments via " + gateway + " are not supported");
                }
            } else {
                res.setSuccess(false);
                res.setResult("Internal error");
            }
        }
        return res;
    }

    /**
     * The first non-empty card input is used as a whole. Without one, the card is built field by
     * field from values whose control implements HasPaymentField, skipping the "_dontuse_" type.
     */
    private StripeCard makeCard(SFormValue formValue) {
        Collection<SValue> values = formValue.getValues();
        FluentIterable<SValue> cards = FluentIterable.from(values).filter(new Predicate<SValue>() {
            @Override
            public boolean apply(SValue input) {
                return (input instanceof SCardInputValue) && (!input.isEmpty());
            }
        });
        StripeCard res;
        if (!Iterables.isEmpty(cards)) {
            SCardInputValue cardValue = (SCardInputValue) Iterables.get(cards, 0);
            SCardInputValue.CreditCard creditCard = cardValue.getCreditCard();
            res = new StripeCard(creditCard);
        } else {
            res = new StripeCard();
            for (SValue value: values) {
                Control control = config.getControlById(value.getControlId());
                if (control instanceof HasPaymentField) {
                    HasPaymentField ccInput = (HasPaymentField) control;
                    String type = ccInput.getPaymentFieldType();
                    if (!"_dontuse_".equals(type)) {
                        String textValue = value.getTextValue();
                        addFieldToCard(res, type, textValue);
                    }
                }
            }

        }
        return res;
    }

    /**
     * Unknown types are ignored. When two values share a type, the later one overwrites the
     * earlier.
     */
    private void addFieldToCard(StripeCard card, String type, String value) {
        switch (type) {
            case "cardNumber":
                card.setNumber(value);
                break;
            case "expirationMonth":
                card.setExpMonth(value);
                break;
            case "expirationYear":
                card.setExpYear(value);
                break;
            case "code":
                card.setCVC(value);
                break;
            default:
                break;
        }
    }

}
