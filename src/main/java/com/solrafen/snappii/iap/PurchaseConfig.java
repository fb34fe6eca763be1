/*
 * Mutable holder for the purchase part of the app configuration, which is filled through setters.
 * Subscriptions and one-time products are kept in two maps keyed by product id, and PurchaseHelper
 * answers "is this offered" and "was any of these bought" by those keys. Both maps start empty, so
 * the getters return an empty map unless a setter has passed null.
 */
package com.solrafen.snappii.iap;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The in-app purchases the app definition offers: subscriptions and products (ad removal).
 */
public class PurchaseConfig {

    /**
     * Boxed, so it can stay null when the configuration gives no limit; unlike an int it is not
     * forced to 0.
     */
    private Integer maxFreeSubmissions;
    private String freeSubmissionRate;
    private boolean enforceRegistration;
    private String phone;
    private String email;
    /**
     * PurchaseHelper tests purchases by these map keys but fetches store details by
     * Subscription.getProductId, so the two ids are expected to agree.
     */
    private Map<String, Subscription> subscriptions = new HashMap<>();
    private Map<String, Product> products = new HashMap<>();

    public void setMaxFreeSubmissions(Integer maxFreeSubmissions) {
        this.maxFreeSubmissions = maxFreeSubmissions;
    }

    public void setFreeSubmissionRate(String freeSubmissionRate) {
        this.freeSubmissionRate = freeSubmissionRate;
    }

    public boolean isEnforceRegistration() {
        return enforceRegistration;
    }

    public void setEnforceRegistration(boolean enforceRegistration) {
        this.enforceRegistration = enforceRegistration;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Map<String, Subscription> getSubscriptions() {
        return subscriptions;
    }

    public void setSubscriptions(Map<String, Subscription> subscriptions) {
        this.subscriptions = subscriptions;
    }

    public Map<String, Product> getProducts() {
        return products;
    }

    public void setProducts(Map<String, Product> products) {
        this.products = products;
    }

    /**
     * @return the ids of the one-time (in-app) products
     */
    public Set<String> getAllProductIds() {
        // The key set is a view of the map, so it follows later changes and removing an id from it
        // removes that product.
        return products.keySet();
    }

    /**
     * Immutable entry; PurchaseHelper.getSubscriptionDetails chooses, for each period, the entry
     * marked primary whose typeOfPeriod equals the requested one.
     */
    public static class Subscription {

        private final String typeOfPeriod;
        private final String productId;
        private final boolean primary;

        public Subscription(String typeOfPeriod, String productId, boolean primary) {
            this.typeOfPeriod = typeOfPeriod;
            this.productId = productId;
            this.primary = primary;
        }

        public String getTypeOfPeriod() {
            return typeOfPeriod;
        }

        public String getProductId() {
            return productId;
        }

        public boolean isPrimary() {
            return primary;
        }
    }

    /**
     * Has no getters, so only its key in the products map is used here; any bought key makes
     * isAdRemovePurchased true.
     */
    public static class Product {

        private final String productId;
        private final boolean primary;

        public Product(String productId, boolean primary) {
            this.productId = productId;
            this.primary = primary;
        }
    }
}
