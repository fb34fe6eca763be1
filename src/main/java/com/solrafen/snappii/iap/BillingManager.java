/*
 * Connects to the Play Billing client when created, with itself as the listener for purchase
 * updates. Only after setup returns OK does it ask the store for owned purchases and product
 * details of both types and publish them to the application. purchase starts a store flow, and its
 * outcome comes back through onPurchasesUpdated. That callback refreshes the published info,
 * reports each purchase to the server on an io thread and shows a toast. destroy ends the client
 * connection.
 */
package com.solrafen.snappii.iap;

import android.app.Activity;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.network.commands.SendSubscriptionInfoCommand;
import com.solrafen.snappii.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import rx.Observable;
import rx.schedulers.Schedulers;
import timber.log.Timber;

/**
 * The app's side of the Play store's billing: once connected it tells the app what the store sells of the
 * definition's products and what the user owns ({@link SnappiiApplication#setPurchasesInfo}); it starts the
 * purchases the user asks for, tells how they ended and reports the bought ones to the Snappii server.
 */
public class BillingManager implements PurchasesUpdatedListener {
    /**
     * Product type sent to the server: a subscription if the sku is a key of the configured
     * subscriptions, otherwise in-app.
     */
    private static final int PRODUCT_TYPE_SUBSCRIPTION = 0;
    private static final int PRODUCT_TYPE_IN_APP = 1;

    private final Activity activity;
    private final PurchaseConfig purchaseConfig;
    private final BillingClient client;

    public BillingManager(Activity activity, PurchaseConfig purchaseConfig) {
        this.activity = activity;
        this.purchaseConfig = purchaseConfig;
        // Registering this as listener routes every purchase flow's outcome to onPurchasesUpdated.
        client = BillingClient.newBuilder(activity).setListener(this).build();
        // The connection is asynchronous; purchase info is queried only once setup reports OK.
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BillingResponse.OK) {
                    queryPurchasesInfo();
                } else {
                    Timber.w("Billing setup failed: %d", responseCode);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Timber.w("Billing service disconnected");
            }
        });
    }

    /**
     * purchaseItemType is passed straight to the flow as the store's SkuType value, e.g.
     * SkuType.SUBS for a subscription.
     */
    public void purchase(String productId, String purchaseItemType) {
        client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSku(productId).setType(purchaseItemType).build());
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<com.android.billingclient.api.Purchase> purchases) {
        // Only OK with a non-null list counts as bought; a cancel or error still shows the
        // not-completed toast.
        boolean bought = responseCode == BillingResponse.OK && purchases != null;
        Timber.i("Purchase ended: %d", responseCode);
        if (bought) {
            // The published info is refreshed before each purchase is reported.
            queryPurchasesInfo();
            for (com.android.billingclient.api.Purchase purchase : purchases) {
                sendSubscriptionInfo(purchase);
            }
        }
        Toast.makeText(activity, bought
                ? Utils.getLocalString("inAppPurchaseCompleted", "Thank you for your purchase")
                : Utils.getLocalString("inAppPurchaseNotCompleted", "The purchase was not completed"), Toast.LENGTH_LONG).show();
    }

    // The server keeps the purchase; what the user owns is still answered by the store (queryPurchasesInfo)
    private void sendSubscriptionInfo(com.android.billingclient.api.Purchase purchase) {
        // Collects app, user, device and store order ids; the type is chosen by the sku's presence
        // among the configured subscriptions.
        final SendSubscriptionInfoCommand command = new SendSubscriptionInfoCommand.SendSubscriptionInfoCommandBuilder(
                SnappiiApplication.getInstance().getProcessorUrl())
                .setAppDbId(String.valueOf(SnappiiApplication.getConfig().getAppDbId()))
                .setUserId(String.valueOf(SnappiiApplication.getInstance().getUserInfo().getID()))
                .setDeviceType(Utils.getDeviceType())
                .setDeviceId(Utils.getDeviceId())
                .setStorePurchaseId(purchase.getOrderId())
                .setSnappiiProductId(purchase.getSku())
                .setProductType(purchaseConfig.getSubscriptions().containsKey(purchase.getSku())
                        ? PRODUCT_TYPE_SUBSCRIPTION : PRODUCT_TYPE_IN_APP)
                .build();
        // executeCommand runs on an io thread; with no observeOn the result and error are logged
        // on that thread too, and a failed report is not retried.
        Observable.fromCallable(() -> SnappiiApplication.getInstance().getAppModule().getRequestor().executeCommand(command))
                .subscribeOn(Schedulers.io())
                .subscribe(result -> Timber.i("Purchase reported: %s", result.hasError() ? result.errorMessage : result.validResponse),
                        error -> Timber.e(error, "Purchase not reported"));
    }

    public void destroy() {
        client.endConnection();
    }

    private void queryPurchasesInfo() {
        // Fresh lists shared by both queries, so each details callback publishes everything
        // gathered so far across both types.
        List<Purchase> purchases = new ArrayList<>();
        List<SkuDetails> skuDetails = new ArrayList<>();
        query(SkuType.SUBS, purchaseConfig.getSubscriptions().keySet(), purchases, skuDetails);
        query(SkuType.INAPP, purchaseConfig.getAllProductIds(), purchases, skuDetails);
    }

    // The purchases at once, the products' details when the store answers; the app's info holds what is known so far
    private void query(final String type, Collection<String> productIds, final List<Purchase> purchases,
                       final List<SkuDetails> skuDetails) {
        // An empty id set skips both the purchase and the details query for that type; if both
        // sets are empty no info is ever published.
        if (productIds.isEmpty()) {
            return;
        }
        // Owned purchases are read synchronously from the client before the details request is
        // sent.
        for (com.android.billingclient.api.Purchase purchase : client.queryPurchases(type).getPurchasesList()) {
            // Each owned purchase is recorded by sku alone, with state PURCHASED.
            purchases.add(new Purchase(purchase.getSku(), Purchase.PURCHASED));
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(new ArrayList<>(productIds)).setType(type).build();
        client.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<com.android.billingclient.api.SkuDetails> list) {
                // A failed details answer adds nothing but still publishes, so the owned purchases
                // reach the app anyway.
                if (responseCode == BillingResponse.OK && list != null) {
                    for (com.android.billingclient.api.SkuDetails details : list) {
                        // Keeps the sku, its type and the price string as the store formats it.
                        skuDetails.add(new SkuDetails(details.getSku(), details.getType(), details.getPrice()));
                    }
                }
                SnappiiApplication.getInstance().setPurchasesInfo(new PurchasesInfo(purchases, skuDetails));
            }
        });
    }
}
