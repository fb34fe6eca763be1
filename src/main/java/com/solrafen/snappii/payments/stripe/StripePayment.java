/*
 * Creates Stripe card tokens. createToken maps a StripeCard to Stripe's card parameters, applies
 * any API base from the app's payment settings, and calls Token.create with the request options
 * given at construction.
 */
package com.solrafen.snappii.payments.stripe;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.PaymentSettings;
import com.stripe.Stripe;
import com.stripe.exception.StripeException;
import com.stripe.model.Token;
import com.stripe.net.RequestOptions;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class StripePayment {

    private final RequestOptions requestOptions;

    public StripePayment(RequestOptions requestOptions) {
        this.requestOptions = requestOptions;
    }

    /**
     * Turns the card into a single-use Stripe token, with the publishable key of the request options.
     */
    public Token createToken(StripeCard card) throws StripeException {
        Map<String, Object> cardParams = new HashMap<>();
        // Number, expiry and CVC are always sent, even when empty or 0; the other fields are added
        // only when non-empty.
        cardParams.put("number", card.getNumber());
        cardParams.put("exp_month", card.getExpMonth());
        cardParams.put("exp_year", card.getExpYear());
        cardParams.put("cvc", card.getCVC());
        putIfNotEmpty(cardParams, "name", card.getCardholderName());
        putIfNotEmpty(cardParams, "address_line1", card.getAddressLine1());
        putIfNotEmpty(cardParams, "address_line2", card.getAddressLine2());
        putIfNotEmpty(cardParams, "address_city", card.getAddressCity());
        putIfNotEmpty(cardParams, "address_state", card.getAddressState());
        putIfNotEmpty(cardParams, "address_zip", card.getAddressZip());
        putIfNotEmpty(cardParams, "address_country", card.getAddressCountry());

        Map<String, Object> params = new HashMap<>();
        params.put("card", cardParams);
        PaymentSettings settings = SnappiiApplication.getConfig().getPaymentSettings();
        // Stripe.overrideApiBase changes a static setting, so a configured base stays in effect
        // for all later Stripe calls in the process. An empty setting leaves the current base as
        // it is.
        if (StringUtils.isNotEmpty(settings.getApiBase())) {
            Stripe.overrideApiBase(settings.getApiBase());
        }
        return Token.create(params, requestOptions);
    }

    /**
     * Skips null and empty values, so optional fields are never sent blank.
     */
    private static void putIfNotEmpty(Map<String, Object> params, String key, String value) {
        if (StringUtils.isNotEmpty(value)) {
            params.put(key, value);
        }
    }
}
