package com.solrafen.snappii.ui.view.advanced.list;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.SImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.solrafen.snappii.AppRunner.cell;
import static com.solrafen.snappii.AppRunner.content;
import static com.solrafen.snappii.AppRunner.press;
import static com.solrafen.snappii.AppRunner.textView;
import static com.solrafen.snappii.AppRunner.type;
import static com.solrafen.snappii.AppRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shopping cart of the Cart tab: tasks added from their detail, the subtotal, a removal, and its checkout with a
 * saved card.
 */
@RunWith(RobolectricTestRunner.class)
public class ShoppingCartTest {
    @Rule
    public final AppRunner.Server stub = new AppRunner.Server();

    @Test
    public void theCartHoldsTheTasksAddedWithTheirTotalAndRemovesOne() throws Exception {
        TabBottomAppActivity main = loggedIn();
        addToCart(main, "Write report", "3");
        addToCart(main, "Buy milk", "1.5");

        openCart(main);
        waitFor(() -> cell(main, "Buy milk"));
        assertEquals("$4.50", subtotal(main));
        assertEquals(2, rows(-2).size());

        textView(content(main), "Edit").performClick();
        idle();
        cell(main, "Buy milk").findViewById(R.id.delete_button).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> cell(main, "Buy milk") == null);
        assertEquals("$3.00", subtotal(main));
        assertEquals("Write report", waitFor(() -> rows(-2).size() == 1 ? rows(-2).get(0) : null).getRawValues().get("name"));

        textView(content(main), "Done").performClick();
        idle();
        textView(content(main), "Checkout").performClick();
        waitFor(() -> AppRunner.control(content(main), "checkout-card"));
        assertEquals("Checkout", main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void checkoutPaysWithACardSavedAndChosenFromTheList() throws Exception {
        stub.server.setPaymentsAccepted(true);
        TabBottomAppActivity main = loggedIn();
        addToCart(main, "Write report", "3");
        openCart(main);
        waitFor(() -> textView(content(main), "Checkout")).performClick();

        waitFor(() -> textView(content(main), "Select")).performClick();
        waitFor(() -> textView(content(main), "Add")).performClick();
        type(main, "card-number", "4242424242424242");
        type(main, "card-month", "12");
        type(main, "card-year", "2035");
        type(main, "card-cvc", "123");
        type(main, "card-name", "Ann Lee");
        AppRunner.control(content(main), "card-remember").performClick();
        press(main, "Save");
        View card = waitFor(() -> cell(main, "**** **** **** 4242"));
        // the saved card's brand shows as its logo beside the number
        waitFor(() -> AppRunner.views(card, SImageView.class).get(0).getDrawable());
        card.performClick();
        waitFor(() -> textView(content(main), "**** 4242"));
        press(main, "Pay");

        Map<String, String> payment = waitFor(() -> stub.server.payments().isEmpty() ? null : stub.server.payments().get(0));
        assertEquals(rows(-6).get(0).getRawValues().get("StripeId"), payment.get("stripeCardId"));
        // a card saved at Stripe is not kept with its security code
        assertEquals("", rows(-6).get(0).getRawValues().get("CvcCode"));
        assertNull(payment.get("stripeToken"));
        assertEquals("3.00", payment.get("totalAmount"));
        assertEquals("Ann Lee", stub.stripe.tokens().get(0).getAsJsonObject("card").get("name").getAsString());
        // the paid cart is emptied
        waitFor(() -> rows(-2).isEmpty());
    }

    private TabBottomAppActivity loggedIn() {
        stub.server.addUser("ann@example.com", "secret", "Ann Lee");
        TabBottomAppActivity main = AppRunner.start();
        AppRunner.openTab(main, "Login");
        type(main, "login-email", "ann@example.com");
        type(main, "login-password", "secret");
        press(main, "Log in");
        return AppRunner.restarted(main);
    }

    /** Adds the task, then its row to the cart from its detail on the Tasks tab. */
    private static void addToCart(TabBottomAppActivity main, String title, String hours) throws Exception {
        Map<String, String> values = new HashMap<>();
        values.put("Title", title);
        values.put("Hours", hours);
        DataSourceManager.getInstance().add(1, values);
        AppRunner.openTab(main, "Tasks");
        waitFor(() -> cell(main, title)).performClick();
        waitFor(() -> AppRunner.<View>control(content(main), "tasks-cart")).performClick();
        assertEquals("This item will be added to your shopping cart.", waitFor(ShadowToast::getTextOfLatestToast));
        ShadowToast.reset();
        main.onBackPressed();
    }

    private static void openCart(TabBottomAppActivity main) {
        AppRunner.openTab(main, "Cart");
        waitFor(() -> textView(content(main), "Shopping cart")).performClick();
    }

    private static String subtotal(TabBottomAppActivity main) {
        return main.<TextView>findViewById(R.id.subtotalPrice).getText().toString();
    }

    private static List<DatasourceItem> rows(int dataSourceId) throws Exception {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(dataSourceId);
        return DataSourceManager.getInstance().selectSync(query).getItems();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
