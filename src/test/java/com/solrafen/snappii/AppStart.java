package com.solrafen.snappii;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.solrafen.snappii.server.PlacesServer;
import com.solrafen.snappii.server.AmazonServer;
import com.solrafen.snappii.server.SnappiiServer;
import com.solrafen.snappii.server.StripeServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.SView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * The start command (README): runs the app under Robolectric as Android would, beside the server stand-in on the
 * port of the bundled definition and the Stripe stand-in on its paymentSettings.apiBase, prints what the first screen
 * shows and writes it to target/screen.png.
 * Not one of the tests (its name is not a test's), run by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void run() throws Exception {
        // Started directly rather than through the rules, and stopped in finally so the ports are
        // freed even when a step fails.
        SnappiiServer server = new SnappiiServer().start(8765);
        PlacesServer places = new PlacesServer().start(8769);
        StripeServer stripe = new StripeServer().start(8790);
        AmazonServer amazon = new AmazonServer().start(8771).createTable("trip_points", "sessionId", "time");
        try {
            // The path is relative to the working directory, so the command runs from the project
            // root.
            server.setConfig(new String(Files.readAllBytes(Paths.get("tools/config/control.json")), StandardCharsets.UTF_8));
            addBusinesses(server, places);
            TabBottomAppActivity main = AppRunner.start();
            // Reports a fix near the places and businesses added above, so the nearby tabs have
            // results to list.
            AppRunner.locate(37.7749, -122.4194);
            View screen = main.getWindow().getDecorView();

            System.out.println("Screen: " + main.getSupportActionBar().getTitle());
            Menu menu = AppRunner.views(screen, NavigationView.class).get(0).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                System.out.println("Tab: " + menu.getItem(i).getTitle());
            }
            for (View view : AppRunner.views(AppRunner.content(main), View.class)) {
                if (view.isShown() && view instanceof SView) {
                    System.out.println("Control: " + view.getClass().getSimpleName() + " " + ((SView<?>) view).getControlId());
                }
                if (view.isShown() && view instanceof TextView) {
                    TextView text = (TextView) view;
                    // The hint is printed only when the view has one.
                    System.out.println("  Text: \"" + text.getText() + "\"" + (text.getHint() != null ? " hint \"" + text.getHint() + "\"" : ""));
                }
            }

            // Uses the decor view's laid-out size, and NATIVE graphics mode makes the draw produce
            // real pixels. A zero size would make createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The target directory must already exist, or opening the file throws.
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            places.stop();
            stripe.stop();
            amazon.stop();
            server.stop();
        }
    }

    /** Businesses near the device (Market Street) for the Search, Nearby and Nearby DB tabs. */
    private static void addBusinesses(SnappiiServer server, PlacesServer places) {
        places.addPlace("Blue Bottle Coffee", "cafe", 37.7763, -122.4233, "315 Linden St", "(510) 653-3394",
                "http://127.0.0.1:8765/files/page.html");
        places.addPlace("Ritual Coffee", "cafe", 37.7565, -122.4213, "1026 Valencia St", null, null);
        places.addPlace("Walgreens", "pharmacy", 37.7760, -122.4180, "135 Powell St", "(415) 391-4433", null);
        server.addNearbyCategory("nearby", "Coffee", "coffee");
        server.addNearbyCategory("nearby", "Pharmacy", "pharmacy");
        // Both businesses share one street and one point; only their names differ.
        for (String name : new String[]{"Corner Coffee", "Market Street Coffee"}) {
            Map<String, String> business = new HashMap<>();
            business.put("name", name);
            business.put("street", "1 Market St");
            business.put("latitude", "37.7751");
            business.put("longitude", "-122.4180");
            server.addBusiness("nearby-db", business);
        }
    }
}
