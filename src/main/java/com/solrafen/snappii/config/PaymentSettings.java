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
    private String apiBase;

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

    /** The address of the gateway's API ("apiBase") when it is not the gateway's own; none for its own. */
    public String getApiBase() {
        return apiBase;
    }
}
