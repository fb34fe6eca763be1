// Stand-in for the Play Billing Library's SkuDetails: a product the store sells, its type and its price.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String type;
    private final String price;

    SkuDetails(String sku, String type, String price) {
        this.sku = sku;
        this.type = type;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }
}
