package com.solrafen.snappii.ui.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.network.transferobjects.Review;
import com.solrafen.snappii.server.SnappiiServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.utils.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Search, Web Search, Nearby and Nearby DB tabs: businesses from the Google Places stand-in and the server
 * stand-in, a business's detail, and its reviews.
 */
@RunWith(RobolectricTestRunner.class)
public class BusinessTabsTest {
    @Rule
    public final AppRunner.Server stub = new AppRunner.Server();
    @Rule
    public final AppRunner.Places places = new AppRunner.Places();

    private TabBottomAppActivity main;

    @Test
    public void searchListsTheMatchingBusinessesNearestFirst() {
        places.server.addPlace("Ritual Coffee", "cafe", 37.7565, -122.4213, "1026 Valencia St", null, null);
        places.server.addPlace("Blue Bottle Coffee", "cafe", 37.7763, -122.4233, "315 Linden St", "(510) 653-3394", null);
        places.server.addPlace("Walgreens", "pharmacy", 37.7760, -122.4180, "135 Powell St", null, null);
        open("Search");
        SearchView search = AppRunner.waitFor(() -> first(SearchView.class));

        assertEquals(new ArrayList<String>(), names(search(search, "bakery")));
        ListView found = search(search, "coffee");
        assertEquals(Arrays.asList("Blue Bottle Coffee", "Ritual Coffee"), names(found));

        // the detail asks for the place's details: its phone
        NearbyItemView detail = openItem(found, 0);
        assertEquals("Blue Bottle Coffee", text(detail, R.id.nearby_item_title));
        assertEquals("315 Linden St", text(detail, R.id.nearby_item_address));
        AppRunner.waitFor(() -> detail.findViewById(R.id.nearby_item_call_btn).getVisibility() == View.VISIBLE);
    }

    @Test
    public void webSearchListsTheSitesPagesForTheWords() {
        places.server.addPlace("Blue Bottle Coffee", "cafe", 37.7763, -122.4233, "315 Linden St", null,
                "http://127.0.0.1:8765/files/page.html");
        places.server.addPlace("Ritual Coffee", "cafe", 37.7565, -122.4213, "1026 Valencia St", null,
                "http://ritual.example/");
        places.server.addPlace("Walgreens", "pharmacy", 37.7760, -122.4180, "135 Powell St", null,
                "http://127.0.0.1:8765/files/task.png");
        open("Web Search");
        SearchView search = AppRunner.waitFor(() -> first(SearchView.class));

        ListView found = search(search, "coffee");
        assertEquals(Arrays.asList("Blue Bottle Coffee"), names(found));
        assertEquals("http://127.0.0.1:8765/files/page.html", ((Business) found.getAdapter().getItem(0)).getUrl());
    }

    @Test
    public void nearbyCategoryListsItsBusinessesNearestFirst() {
        places.server.addPlace("CVS Pharmacy", "pharmacy", 37.7840, -122.4070, "731 Market St", null, null);
        places.server.addPlace("Walgreens", "pharmacy,store", 37.7760, -122.4180, "135 Powell St", null, null);
        places.server.addPlace("Blue Bottle Coffee", "cafe", 37.7763, -122.4233, "315 Linden St", null, null);
        stub.server.addNearbyCategory("nearby", "Coffee", "coffee");
        stub.server.addNearbyCategory("nearby", "Pharmacy", "pharmacy");
        open("Nearby");
        NearbyView categories = AppRunner.waitFor(() -> {
            NearbyView view = first(NearbyView.class);
            return view != null && view.getAdapter() != null ? view : null;
        });
        assertEquals(Arrays.asList("Coffee", "Pharmacy"), names(categories));

        tap(categories, 1);
        ListView found = list(NearbyBusinessListView.class);
        assertEquals(Arrays.asList("Walgreens", "CVS Pharmacy"), names(found));
        assertEquals("CVS Pharmacy", text(openItem(found, 1), R.id.nearby_item_title));
    }

    @Test
    public void nearbyDbListsTheServersBusinesses() {
        stub.server.addBusiness("nearby-db", business("Corner Bakery", "2 Market St", "(415) 555-0101"));
        stub.server.addBusiness("nearby-db", business("Hardware Store", "9 Mission St", null));
        open("Nearby DB");

        ListView found = list(NearbyNoCategoryBusinessListView.class);
        assertEquals(Arrays.asList("Corner Bakery", "Hardware Store"), names(found));
        NearbyItemView detail = openItem(found, 0);
        assertEquals("2 Market St", text(detail, R.id.nearby_item_address));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.nearby_item_call_btn).getVisibility());
    }

    @Test
    public void nearbyDbListsABusinessWithoutAnAddress() {
        Map<String, String> kiosk = business("Kiosk", "1 Pier", null);
        kiosk.remove("latitude");
        stub.server.addBusiness("nearby-db", business("Corner Bakery", "2 Market St", null));
        stub.server.addBusiness("nearby-db", kiosk);
        open("Nearby DB");

        ListView found = list(NearbyNoCategoryBusinessListView.class);
        assertEquals(Arrays.asList("Corner Bakery", "Kiosk"), names(found));
        assertEquals("Kiosk", text(openItem(found, 1), R.id.nearby_item_title));
    }

    @Test
    public void aReviewAddedOnABusinessIsListed() {
        SnappiiServer.User ann = stub.server.addUser("ann@example.com", "secret", "Ann Lee");
        stub.server.addBusiness("nearby-db", business("Corner Bakery", "2 Market St", null));
        open("Nearby DB");
        NearbyItemView detail = openItem(list(NearbyNoCategoryBusinessListView.class), 0);
        detail.findViewById(R.id.reviews_layout).performClick();
        ReviewListView reviews = AppRunner.waitFor(() -> first(ReviewListView.class));
        ListView list = reviews.findViewById(R.id.review_list);
        assertEquals(0, list.getAdapter().getCount());

        // an anonymous user is asked to log in
        reviews.findViewById(R.id.btn_add_review).performClick();
        Dialog askToLogIn = ShadowDialog.getLatestDialog();
        assertEquals(Utils.getLocalString("loginFieldsHeader"), shadowOf((AlertDialog) askToLogIn).getMessage().toString());
        askToLogIn.dismiss();

        UserLoginInfo user = new UserLoginInfo();
        user.setId(ann.id);
        user.setName(ann.name);
        user.setEmail(ann.email);
        SnappiiApplication.getInstance().setUserInfo(user);
        reviews.findViewById(R.id.btn_add_review).performClick();
        AlertDialog opened = AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() != askToLogIn
                ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        // the device turns while the dialog is open
        main.recreate();
        AlertDialog write = AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() != opened
                && ShadowDialog.getLatestDialog().isShowing() ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        AppRunner.views(write.getWindow().getDecorView(), RatingBar.class).get(0).setRating(4);
        AppRunner.views(write.getWindow().getDecorView(), EditText.class).get(0).setText("Fresh bread every morning");
        write.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ListAdapter listed = AppRunner.waitFor(() -> list.getAdapter().getCount() > 0 ? list.getAdapter() : null);
        assertEquals(1, listed.getCount());
        Review review = (Review) listed.getItem(0);
        assertEquals("Fresh bread every morning", review.getText());
        assertEquals("Ann Lee", review.getUser().getName());
        assertEquals(4, Float.parseFloat(review.getRating()), 0);
    }

    /** Starts the app with the device near Market Street and opens the tab. */
    private void open(String tab) {
        main = AppRunner.start();
        AppRunner.locate(37.7749, -122.4194);
        AppRunner.openTab(main, tab);
    }

    /** Types the words into the search field and presses Search; the list once it shows the answer. */
    private static ListView search(SearchView search, String words) {
        ListView list = AppRunner.views(search, ListView.class).get(0);
        ListAdapter before = list.getAdapter();
        AppRunner.views(search, EditText.class).get(0).setText(words);
        search.findViewById(R.id.btn_search).performClick();
        AppRunner.waitFor(() -> list.getAdapter() != before);
        return list;
    }

    /** The business list inside the view of this type, once loaded. */
    private ListView list(Class<? extends View> type) {
        return AppRunner.waitFor(() -> {
            View view = first(type);
            ListView list = view == null ? null : AppRunner.views(view, ListView.class).get(0);
            return list != null && list.getAdapter() != null ? list : null;
        });
    }

    /** The business's detail, once it shows the business (a Google place's, once its details came). */
    private NearbyItemView openItem(ListView list, int position) {
        tap(list, position);
        return AppRunner.waitFor(() -> {
            NearbyItemView detail = first(NearbyItemView.class);
            return detail != null && text(detail, R.id.nearby_item_title).length() > 0 ? detail : null;
        });
    }

    private static void tap(ListView list, int position) {
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            names.add(item instanceof Business ? ((Business) item).getName() : item.toString());
        }
        return names;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private <V> V first(Class<V> type) {
        List<V> views = AppRunner.views(AppRunner.content(main), type);
        return views.isEmpty() ? null : views.get(0);
    }

    private static Map<String, String> business(String name, String street, String phone) {
        Map<String, String> fields = new HashMap<>();
        fields.put("name", name);
        fields.put("street", street);
        fields.put("latitude", "37.7751");
        fields.put("longitude", "-122.4180");
        if (phone != null) {
            fields.put("phone", phone);
        }
        return fields;
    }
}
