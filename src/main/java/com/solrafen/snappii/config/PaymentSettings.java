package com.solrafen.snappii.config;

/**
 * The payment gateway the app takes payments through ("paymentSettings" of the app definition).
 */
public class PaymentSettings {

    private String gateway;
    private String publishableKey;
    private String currency;
    private String currencySymbol;
    private boolean liveMode;

    public String getGateway() {
        return gateway;
    }

    public String getPublishableKey() {
        return publishableKey;
    }

    public String getCurrency() {
        return currency;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public boolean isLiveMode() {
        return liveMode;
    }
}
