package com.solrafen.snappii.config.controls;

/**
 * Buys the in-app product (subscription or ad removal) with the given Google Play product id.
 */
public class SubscriptionButton extends SnappiiButton {

    private String productId = "";

    public SubscriptionButton() {
    }

    public SubscriptionButton(SnappiiButton button) {
        super(button);
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }
}
