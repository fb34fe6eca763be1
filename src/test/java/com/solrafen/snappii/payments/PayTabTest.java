package com.solrafen.snappii.payments;

import android.app.AlertDialog;

import com.google.gson.JsonObject;
import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import static com.solrafen.snappii.AppRunner.press;
import static com.solrafen.snappii.AppRunner.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Card payments on the Pay tab: the card becomes a token at the Stripe stand-in, the server stand-in charges it. */
@RunWith(RobolectricTestRunner.class)
public class PayTabTest {
    @Rule
    public final AppRunner.Server stub = new AppRunner.Server();

    @Test
    public void aCardPaymentIsDeclinedAndTheAppSaysSo() {
        // Without setPaymentsAccepted(true) the server declines, but the card has already been
        // turned into a token by then.
        assertEquals("The payment was declined", pay("Pro plan", "19.99", "4242 4242 4242 4242"));

        assertTrue(stub.server.payments().isEmpty());
        JsonObject card = stub.stripe.tokens().get(0).getAsJsonObject("card");
        assertEquals("4242", card.get("last4").getAsString());
        assertEquals("Visa", card.get("brand").getAsString());
    }

    @Test
    public void anAcceptedPaymentReachesTheServerWithTheCardsToken() {
        stub.server.setPaymentsAccepted(true);

        pay("Team plan", "49.5", "5555 5555 5555 4444");

        // The charge reaches the server after the Pay press returns, so poll until the first
        // payment is there.
        Map<String, String> payment = AppRunner.waitFor(() -> stub.server.payments().isEmpty() ? null : stub.server.payments().get(0));
        assertEquals(stub.stripe.tokens().get(0).get("id").getAsString(), payment.get("stripeToken"));
        assertEquals("Team plan", payment.get("itemId"));
        // Typed as "49.5", the amount is sent with two decimals.
        assertEquals("49.50", payment.get("totalAmount"));
        assertEquals("USD", payment.get("currency"));
    }

    @Test
    public void aCardStripeRefusesNeverReachesTheServer() {
        stub.server.setPaymentsAccepted(true);

        // The last digit breaks the checksum; Stripe refuses the card, so no token is made and
        // nothing is charged.
        assertEquals("Your card number is incorrect.", pay("Pro plan", "19.99", "4242 4242 4242 4241"));
        assertTrue(stub.server.payments().isEmpty());
        assertTrue(stub.stripe.tokens().isEmpty());
    }

    /** Fills the Pay tab, presses Pay and returns the message the app shows. */
    private static String pay(String item, String amount, String cardNumber) {
        // Each call starts the app afresh on the Pay tab.
        TabBottomAppActivity main = AppRunner.start();
        AppRunner.openTab(main, "Pay");
        type(main, "pay-item", item);
        type(main, "pay-amount", amount);
        type(main, "pay-desc", "Monthly plan");
        type(main, "pay-card", cardNumber);
        type(main, "pay-month", "12");
        type(main, "pay-year", "2035");
        type(main, "pay-cvc", "123");
        press(main, "Pay");
        // The result dialog opens asynchronously; waitFor polls until there is one.
        AlertDialog alert = AppRunner.waitFor(() -> (AlertDialog) ShadowDialog.getLatestDialog());
        return shadowOf(alert).getMessage().toString();
    }
}
