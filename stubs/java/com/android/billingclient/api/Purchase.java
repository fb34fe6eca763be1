// Stand-in for the Play Billing Library's Purchase: a product the user owns, with an order id made from the product
// (one purchase of each); PurchasesResult is what queryPurchases finds.
package com.android.billingclient.api;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

public class Purchase {
    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return "GPA." + UUID.nameUUIDFromBytes(sku.getBytes(StandardCharsets.UTF_8));
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchases;

        PurchasesResult(int responseCode, List<Purchase> purchases) {
            this.responseCode = responseCode;
            this.purchases = purchases;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
