/*
 * Starts a purchase for the button's product when the device is online by posting a
 * StartPurchaseEvent on the default EventBus, where a subscriber handles it; when offline it shows
 * a dialog instead. The product type is "inapp" when the purchase config lists the product id
 * among all its product ids, and "subs" otherwise.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.SubscriptionButton;
import com.solrafen.snappii.iap.PurchaseConfig;
import com.solrafen.snappii.utils.Utils;

import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class SubscriptionButtonClick implements Executor {

    private final SubscriptionButton subscriptionButton;
    private Context context;

    public SubscriptionButtonClick(SubscriptionButton subscriptionButton, Context context) {
        this.subscriptionButton = subscriptionButton;
        this.context = context;
    }

    @Override
    public void execute() {
        if (Utils.isConnected()) {
            doPurchase();
        } else {
            showDialog("Not connected to internet", "Please enable Internet on your device to make purchases");
        }

    }

    private void doPurchase() {
        Config config = SnappiiApplication.getConfig();
        // A missing config or purchase config ends the call silently, with no event and no
        // message.
        if (config == null) return;
        PurchaseConfig purchaseConfig = config.getPurchaseConfig();
        if (purchaseConfig == null) {
           return;
        }

        String productId = subscriptionButton.getProductId();
        Set<String> allProductIds = purchaseConfig.getAllProductIds();
        // Example: with ids {"a","b"}, product "a" is in-app and "c" is a subscription; a null id
        // set also gives a subscription.
        boolean isInApp = allProductIds != null && allProductIds.contains(productId);

        // The button's control id travels with the event alongside the product id and type.
        EventBus.getDefault().post(new BusMessages.StartPurchaseEvent(productId, isInApp ? "inapp" : "subs", subscriptionButton.getControlId()));
    }


    private void showDialog(String Title, String message) {
        // The dialog is created with a title and message but no buttons.
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle(Title);
        dialog.setMessage(message);
        dialog.show();
    }
}
