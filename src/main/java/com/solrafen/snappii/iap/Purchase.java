package com.solrafen.snappii.iap;

/**
 * A purchase of an in-app product or subscription, as the store reports it.
 */
public class Purchase {

    public static final int PURCHASED = 0;
    public static final int CANCELED = 1;
    public static final int REFUNDED = 2;

    private final String sku;
    private final int purchaseState;

    public Purchase(String sku, int purchaseState) {
        this.sku = sku;
        this.purchaseState = purchaseState;
    }

    public String getSku() {
        return sku;
    }

    /**
     * @return {@link #PURCHASED}, {@link #CANCELED} or {@link #REFUNDED}
     */
    public int getPurchaseState() {
        return purchaseState;
    }
}
