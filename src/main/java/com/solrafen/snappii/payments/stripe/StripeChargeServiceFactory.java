/*
 * Binds a Stripe publishable key, a card and a requestor, and hands out a ChargeService that uses
 * all three. Each charge builds a MakePaymentCommand for the current app and user, fills it from
 * the PaymentDetails, and sends it synchronously through the requestor. The static helpers format
 * amounts and the shipping address for that command.
 */
package com.solrafen.snappii.payments.stripe;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.SyncCallResult;
import com.solrafen.snappii.network.commands.MakePaymentCommand;
import com.solrafen.snappii.payments.ChargeService;
import com.solrafen.snappii.payments.PaymentConfirmation;
import com.solrafen.snappii.payments.PaymentDetails;
import com.solrafen.snappii.payments.PaymentItem;
import com.solrafen.snappii.values.SAddressInputValue;
import com.stripe.exception.StripeException;
import com.stripe.net.RequestOptions;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class StripeChargeServiceFactory {

    private final String publishableKey;
    private final StripeCard card;
    private final NewSnappiiRequestor requestor;

    public StripeChargeServiceFactory(String publishableKey, StripeCard card, NewSnappiiRequestor requestor) {
        this.publishableKey = publishableKey;
        this.card = card;
        this.requestor = requestor;
    }

    public ChargeService getChargeService() {
        // Returns a new service on each call, all sharing this factory's key, card and requestor.
        return new StripeChargeService();
    }

    /**
     * The card goes to Stripe as a token (a saved card by its Stripe id); the Snappii server makes the charge
     * and its answer decides whether the payment went through.
     */
    private class StripeChargeService implements ChargeService {

        @Override
        public PaymentConfirmation charge(PaymentDetails details) throws IOException {
            SnappiiApplication app = SnappiiApplication.getInstance();
            MakePaymentCommand.MakePaymentCommandBuilder builder = new MakePaymentCommand.MakePaymentCommandBuilder(
                    String.valueOf(app.getAppModule().getAppId()),
                    String.valueOf(app.getUserInfo().getID()));

            // An empty card id means a new card, so Stripe is asked for a token with the
            // publishable key. A StripeException ends the charge early as a failed confirmation
            // carrying Stripe's message, without contacting the Snappii server.
            if (StringUtils.isEmpty(card.getCardId())) {
                RequestOptions options = new RequestOptions.RequestOptionsBuilder().setApiKey(publishableKey).build();
                try {
                    builder.setStripeToken(new StripePayment(options).createToken(card).getId());
                } catch (StripeException e) {
                    Timber.w(e, "Card token not created");
                    return new PaymentConfirmation(false, e.getMessage());
                }
            } else {
                builder.setStripeCardId(card.getCardId());
            }

            List<String> itemIds = new ArrayList<>();
            List<String> descriptions = new ArrayList<>();
            // Example: item A with description "red" and item B with a blank one give itemId "A,B"
            // and description "red".
            for (PaymentItem item : details.getPaymentItems()) {
                itemIds.add(item.getName());
                if (StringUtils.isNotBlank(item.getDescription())) {
                    descriptions.add(item.getDescription());
                }
            }
            builder.setItemId(StringUtils.join(itemIds, ","))
                    .setDescription(StringUtils.join(descriptions, "; "))
                    .setTotalAmount(details.getTotal())
                    .setCurrency(details.getCurrencyCode())
                    .setUseLiveMode(details.isUseLiveMode())
                    .setSubtotal(amount(details.getSubtotal()))
                    .setTax(amount(details.getTaxAmount()))
                    .setShipping(amount(details.getShippingAmount()));
            // Only non-blank parts are joined, so an address with just line1 and city yields those
            // two values separated by ", " with no empty slots.
            SAddressInputValue.Address address = details.getShippingAddress();
            if (address != null) {
                builder.setShippingAddress(StringUtils.join(nonBlank(address.getLine1(), address.getLine2(),
                        address.getCity(), address.getState(), address.getZip(), address.getCountry()), ", "));
            }

            SyncCallResult result = requestor.makePayment(builder.build());
            // hasError checks only the exception field; the confirmation carries the result's
            // separate errorMessage.
            if (result.hasError()) {
                return new PaymentConfirmation(false, result.errorMessage);
            }
            return new PaymentConfirmation(true, null);
        }
    }

    /**
     * Rounds to two decimals, half up: 10.005 becomes "10.01" and 3 becomes "3.00". null is passed
     * on as null.
     */
    private static String amount(BigDecimal value) {
        return value == null ? null : value.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    /**
     * Drops null, empty and whitespace-only parts and keeps the order of the rest.
     */
    private static List<String> nonBlank(String... parts) {
        List<String> res = new ArrayList<>();
        for (String part : parts) {
            if (StringUtils.isNotBlank(part)) {
                res.add(part);
            }
        }
        return res;
    }
}
