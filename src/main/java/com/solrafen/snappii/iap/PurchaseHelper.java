/*
 * Static queries that join three sources: the purchase config from SnappiiApplication.getConfig(),
 * the store's PurchasesInfo and the server's AppInfo.IAP trial. Every public method reads these
 * again on each call and caches nothing, so each answer follows the latest values. A product
 * counts as bought only when the store holds a Purchase for that id in the PURCHASED state;
 * canceled and refunded purchases count as not bought. A missing config, purchases info or app
 * module gives "not bought" or "no trial" instead of an exception.
 */
package com.solrafen.snappii.iap;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.AppInfo;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.config.Config;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers what the user bought, from the purchases the store reported ({@link SnappiiApplication#getPurchasesInfo()})
 * and the trial the server reported for the app ({@link AppInfo.IAP}). Nothing reported means nothing bought.
 */
public class PurchaseHelper {

    /**
     * Case-insensitive; for "<purchases.pro_month.price>" group 1 is "pro_month" and group 2 is
     * "price". The id cannot contain '<' or '>'.
     */
    private static final Pattern PURCHASE_TAG = Pattern.compile("(?i)<purchases\\.([^<>]+)\\.(price|status)>");

    private PurchaseHelper() {
    }

    /**
     * Needs a non-null config; an id matches when it is a key of either map.
     */
    public static boolean containsInPurchaseConfig(PurchaseConfig purchaseConfig, String productId) {
        return purchaseConfig.getSubscriptions().containsKey(productId)
                || purchaseConfig.getProducts().containsKey(productId);
    }

    /**
     * @return whether the app sells subscriptions
     */
    public static boolean isEnabledIap() {
        // Only subscriptions count here; a config that sells only ad removal products gives false.
        PurchaseConfig purchaseConfig = getPurchaseConfig();
        return purchaseConfig != null && !purchaseConfig.getSubscriptions().isEmpty();
    }

    public static boolean isSubscriptionPurchased() {
        PurchaseConfig purchaseConfig = getPurchaseConfig();
        return purchaseConfig != null && isAnyPurchased(purchaseConfig.getSubscriptions());
    }

    public static boolean isAdRemovePurchased() {
        PurchaseConfig purchaseConfig = getPurchaseConfig();
        return purchaseConfig != null && isAnyPurchased(purchaseConfig.getProducts());
    }

    /**
     * Missing trial info gives false here, while isSubscriptionNotPurchasedAndTrialExpired treats
     * it as closed.
     */
    public static boolean isTrialEnabledAndExpired() {
        AppInfo.IAP iap = getIapInfo();
        return iap != null && iap.isActive() && iap.isTrialExpired();
    }

    /**
     * @return whether content for subscribers is closed to the user: no subscription and no running trial
     */
    public static boolean isSubscriptionNotPurchasedAndTrialExpired() {
        if (!isEnabledIap() || isSubscriptionPurchased()) {
            return false;
        }
        AppInfo.IAP iap = getIapInfo();
        // Example: the app sells subscriptions and none is bought, so an active trial that is not
        // expired gives false (still open); no trial info or an inactive trial gives true.
        return iap == null || !iap.isActive() || iap.isTrialExpired();
    }

    /**
     * @return the value of the &lt;currentSubscription.status&gt; tag
     */
    public static String getSubscriptionStatusString() {
        // A bought subscription wins over a running trial, so a user in both states reads
        // "subscribed".
        if (isSubscriptionPurchased()) {
            return "subscribed";
        }
        AppInfo.IAP iap = getIapInfo();
        if (iap != null && iap.isActive() && !iap.isTrialExpired()) {
            return "trial";
        }
        return "notSubscribed";
    }

    /**
     * @return what the store tells of the primary subscription for the period ("monthly" or "yearly"), if it sells it
     */
    public static SkuDetails getSubscriptionDetails(String typeOfPeriod) {
        PurchaseConfig purchaseConfig = getPurchaseConfig();
        PurchasesInfo purchasesInfo = SnappiiApplication.getInstance().getPurchasesInfo();
        if (purchaseConfig == null || purchasesInfo == null) {
            return null;
        }
        // The first primary subscription for the period wins; if several are marked primary, which
        // one that is depends on the map's iteration order.
        for (PurchaseConfig.Subscription subscription : purchaseConfig.getSubscriptions().values()) {
            if (subscription.isPrimary() && typeOfPeriod.equals(subscription.getTypeOfPeriod())) {
                // Null when the store has given no details for that id.
                return purchasesInfo.getSkuDetails(subscription.getProductId());
            }
        }
        return null;
    }

    /**
     * Replaces the &lt;purchases.PRODUCT_ID.price&gt; and &lt;purchases.PRODUCT_ID.status&gt; tags of a text.
     */
    public static String replacePurchasesInfo(String text) {
        // Fast path: with no '<' in the text there can be no tag to replace.
        if (text == null || text.indexOf('<') < 0) {
            return text;
        }
        PurchasesInfo purchasesInfo = SnappiiApplication.getInstance().getPurchasesInfo();
        Matcher matcher = PURCHASE_TAG.matcher(text);
        // Matcher.appendReplacement takes a StringBuffer on the Android API levels in question,
        // hence not a StringBuilder.
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String productId = matcher.group(1);
            String replacement;
            if ("price".equalsIgnoreCase(matcher.group(2))) {
                SkuDetails details = purchasesInfo != null ? purchasesInfo.getSkuDetails(productId) : null;
                // An unknown price becomes an empty string, so "<purchases.pro.price>" disappears
                // when the store has no details for "pro".
                replacement = details != null && details.getPrice() != null ? details.getPrice() : "";
            } else {
                replacement = isPurchased(purchasesInfo, productId) ? "purchased" : "notPurchased";
            }
            // Quoting keeps '$' and '\' literal; without it a price such as "$4.99" would be read
            // as a group reference and fail.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        // Copies the text after the last tag, or the whole text when nothing matched.
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Only the keys are used, and the loop stops at the first bought id.
     */
    private static boolean isAnyPurchased(Map<String, ?> productsById) {
        PurchasesInfo purchasesInfo = SnappiiApplication.getInstance().getPurchasesInfo();
        for (String productId : productsById.keySet()) {
            if (isPurchased(purchasesInfo, productId)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPurchased(PurchasesInfo purchasesInfo, String productId) {
        if (purchasesInfo == null) {
            return false;
        }
        Purchase purchase = purchasesInfo.getPurchase(productId);
        return purchase != null && purchase.getPurchaseState() == Purchase.PURCHASED;
    }

    private static PurchaseConfig getPurchaseConfig() {
        Config config = SnappiiApplication.getConfig();
        return config != null ? config.getPurchaseConfig() : null;
    }

    /**
     * Each step may be missing, and any null along the way gives null.
     */
    private static AppInfo.IAP getIapInfo() {
        SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
        AppInfo appInfo = appModule != null ? appModule.getAppInfo() : null;
        return appInfo != null ? appInfo.getIap() : null;
    }
}
