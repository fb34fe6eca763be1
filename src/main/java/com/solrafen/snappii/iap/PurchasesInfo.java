package com.solrafen.snappii.iap;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * What the store told about the user: the purchases made and the details of the products on sale.
 */
public class PurchasesInfo {

    private final Map<String, Purchase> purchases = new HashMap<>();
    private final Map<String, SkuDetails> skuDetails = new HashMap<>();

    public PurchasesInfo(Collection<Purchase> purchases, Collection<SkuDetails> skuDetails) {
        for (Purchase purchase : purchases) {
            this.purchases.put(purchase.getSku(), purchase);
        }
        for (SkuDetails details : skuDetails) {
            this.skuDetails.put(details.getSku(), details);
        }
    }

    public Purchase getPurchase(String productId) {
        return purchases.get(productId);
    }

    public SkuDetails getSkuDetails(String productId) {
        return skuDetails.get(productId);
    }
}
