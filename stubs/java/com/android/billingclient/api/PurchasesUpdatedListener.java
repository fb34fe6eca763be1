// Stand-in for the Play Billing Library's PurchasesUpdatedListener: told how a purchase the app started ended.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
