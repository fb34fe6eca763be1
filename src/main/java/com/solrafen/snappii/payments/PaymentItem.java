/*
 * One purchasable line. Name and price are fixed at construction; quantity (starting at 0) and
 * description are set through setters that return this for chaining. StripeChargeService sends the
 * names as item ids and only the non-blank descriptions.
 */
package com.solrafen.snappii.payments;

import java.math.BigDecimal;

public class PaymentItem {

    private final String name;
    private final BigDecimal price;
    private int quantity;
    private String description;

    public PaymentItem(String name, BigDecimal price) {
        this.name = name;
        this.price = price;
    }

    public String getName() {
        return name;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public int getQuantity() {
        return quantity;
    }

    public PaymentItem setQuantity(int quantity) {
        this.quantity = quantity;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public PaymentItem setDescription(String description) {
        this.description = description;
        return this;
    }
}
