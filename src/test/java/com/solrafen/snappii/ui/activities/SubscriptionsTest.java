package com.solrafen.snappii.ui.activities;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.iap.PurchaseHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The Premium tab: the definition's subscription through the Play store's billing, whose stand-in answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {
    /**
     * A new server for each test, because JUnit builds a fresh instance of the class per test.
     */
    @Rule
    public final AppRunner.Server stub = new AppRunner.Server();

    @Test
    public void subscribeReachesTheStoreAndLeavesTheUserUnsubscribed() {
        TabBottomAppActivity main = premiumTab();
        View status = control(main, "premium-status");
        // The status text shows the raw status string, "notSubscribed" before any purchase.
        assertEquals("Subscription: notSubscribed", AppRunner.views(status, TextView.class).get(0).getText().toString());
        View subscribe = control(main, "premium-subscribe");
        assertTrue(subscribe.isEnabled());
        subscribe.performClick();

        // The billing client answers unpaid unless setPurchasesAccepted(true) was called, so this
        // toast follows.
        assertEquals("The purchase was not completed", AppRunner.waitFor(ShadowToast::getTextOfLatestToast));
        assertEquals("notSubscribed", PurchaseHelper.getSubscriptionStatusString());
        // The failed purchase reports no subscription to the server.
        assertTrue(stub.server.subscriptionInfos().isEmpty());
    }

    @Test
    public void contentForSubscribersStaysClosedAndOffersTheSubscriptions() throws InterruptedException {
        TabBottomAppActivity main = premiumTab();
        tap(main, "premium-report");

        // The gated control opens an offer dialog instead of the page; the title still being
        // Premium shows the page did not open.
        Dialog offer = AppRunner.waitFor(ShadowDialog::getLatestDialog);
        assertEquals("Premium", main.getSupportActionBar().getTitle().toString());
        offer.findViewById(R.id.sub_btn_ok).performClick();
        // The plans dialog is the next dialog after the offer; comparing against offer stops the
        // wait from returning the offer itself.
        Dialog plans = AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() != offer ? ShadowDialog.getLatestDialog() : null);
        View monthly = plans.findViewById(R.id.sub_monthly);
        assertEquals("Monthly subscription", ((TextView) monthly.findViewById(R.id.sub_item_title)).getText().toString());
        // Only the monthly plan is shown; the annual item is hidden.
        assertFalse(plans.findViewById(R.id.sub_annual).isShown());
        monthly.performClick();

        assertEquals("The purchase was not completed", AppRunner.waitFor(ShadowToast::getTextOfLatestToast));
        // After the failed purchase the content is still closed, so another tap offers it again.
        tap(main, "premium-report");
        Dialog again = AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() != plans ? ShadowDialog.getLatestDialog() : null);
        assertNotNull(again.findViewById(R.id.sub_btn_ok));
        assertEquals("Premium", main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void aPurchaseTheStoreReportsBoughtOpensTheContentForSubscribers() throws InterruptedException {
        TabBottomAppActivity main = premiumTab();
        // The flag is static, so it is reset in finally; otherwise later tests would get accepted
        // purchases.
        BillingClient.setPurchasesAccepted(true);
        try {
            tap(main, "premium-subscribe");
            assertEquals("Thank you for your purchase", AppRunner.waitFor(ShadowToast::getTextOfLatestToast));
        } finally {
            BillingClient.setPurchasesAccepted(false);
        }
        // The status and the server report can arrive after the toast, so both are awaited.
        AppRunner.waitFor(() -> PurchaseHelper.getSubscriptionStatusString().equals("subscribed"));
        Map<String, String> reported = AppRunner.waitFor(() -> stub.server.subscriptionInfos().stream().findFirst().orElse(null));
        assertEquals("task_manager_monthly", reported.get("snappiiProductId"));
        assertEquals("0", reported.get("productType"));
        // The store's purchase ID is checked only by its prefix.
        assertTrue(reported.get("storePurchaseId").startsWith("GPA."));
        tap(main, "premium-report");
        AppRunner.waitFor(() -> "Premium report".contentEquals(main.getSupportActionBar().getTitle()));
    }

    /** The Premium tab once the store has told the app what it sells. */
    private static TabBottomAppActivity premiumTab() {
        TabBottomAppActivity main = AppRunner.start();
        // Wait for the purchases info, so the Premium page has the store's products before it
        // opens.
        AppRunner.waitFor(() -> SnappiiApplication.getInstance().getPurchasesInfo());
        AppRunner.openTab(main, "Premium");
        return main;
    }

    /** A tap on a control of the page (the page takes no second tap within half a second of the one before). */
    private static void tap(TabBottomAppActivity main, String controlId) throws InterruptedException {
        // The page ignores a second tap within 500 ms of the one before, so a shorter sleep would
        // drop this tap.
        Thread.sleep(500);
        control(main, controlId).performClick();
    }

    private static View control(TabBottomAppActivity main, String controlId) {
        // Wait until the control is built, since the page can still be filling in after openTab
        // returns.
        return AppRunner.waitFor(() -> AppRunner.control(AppRunner.content(main), controlId));
    }
}
