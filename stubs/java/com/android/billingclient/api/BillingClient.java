// Stand-in for the Play Billing Library's BillingClient, with no Play store behind it: it connects at once, lists
// every product it is asked about (at one price) and keeps what was bought on this device in SharedPreferences.
// A purchase comes back not bought (USER_CANCELED) unless a test has called setPurchasesAccepted(true), which is kept
// in memory only: no setting or stored value turns it on.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {
    private static final String PREFS = "com.android.billingclient.stand-in";
    private static final String PRICE = "$0.99";

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    private static boolean purchasesAccepted;

    private final SharedPreferences prefs;
    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        prefs = prefs(context);
        this.listener = listener;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** For tests: whether the purchases started from now on are bought (they are not unless a test says so). */
    public static void setPurchasesAccepted(boolean accepted) {
        purchasesAccepted = accepted;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(() -> stateListener.onBillingSetupFinished(BillingResponse.OK));
    }

    public void endConnection() {
        handler.removeCallbacksAndMessages(null);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku, params.getSkuType(), PRICE));
        }
        handler.post(() -> detailsListener.onSkuDetailsResponse(BillingResponse.OK, details));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        for (String sku : prefs.getStringSet(skuType, Collections.<String>emptySet())) {
            purchases.add(new Purchase(sku));
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, purchases);
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!purchasesAccepted) {
            handler.post(() -> listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null));
            return BillingResponse.OK;
        }
        Set<String> owned = new HashSet<>(prefs.getStringSet(params.getSkuType(), Collections.<String>emptySet()));
        owned.add(params.getSku());
        prefs.edit().putStringSet(params.getSkuType(), owned).apply();
        final List<Purchase> bought = Collections.singletonList(new Purchase(params.getSku()));
        handler.post(() -> listener.onPurchasesUpdated(BillingResponse.OK, bought));
        return BillingResponse.OK;
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
