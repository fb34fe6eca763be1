package com.solrafen.snappii.ui.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.ui.view.SView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Every tab of the bundled definition opens from the side menu and shows its page without an error. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTabsTest {
    /**
     * A new server for each test, because JUnit builds a fresh instance of the class per test.
     */
    @Rule
    public final AppRunner.Server stub = new AppRunner.Server();

    @Test
    public void everyTabOpensFromTheSideMenu() throws IOException {
        TabBottomAppActivity main = AppRunner.start();
        // The path is relative to the working directory of the test run.
        try (Reader definition = new FileReader("tools/config/control.json")) {
            for (JsonElement tab : new JsonParser().parse(definition).getAsJsonObject().getAsJsonArray("tabs")) {
                String name = tab.getAsJsonObject().get("tabName").getAsString();
                AppRunner.openTab(main, name);

                // Each tab must show at least one visible SView; the tab name is the failure
                // message.
                assertTrue(name, AppRunner.views(AppRunner.content(main), View.class).stream()
                        .anyMatch(view -> view instanceof SView && view.isShown()));
                Dialog dialog = ShadowDialog.getLatestDialog();
                // The latest toast and the alert message are joined so one check covers both; a
                // missing toast becomes the text "null", which the pattern does not match.
                String shown = ShadowToast.getTextOfLatestToast() + " "
                        + (dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getMessage() : "");
                // (?is) makes the match case-insensitive and lets . cross newlines in messages
                // that span several lines.
                assertFalse(name + ": " + shown, shown.matches("(?is).*(error|not found|could not|failed).*"));
                if (dialog != null) {
                    dialog.dismiss();
                }
                // Reset so that each tab is judged only by its own toast and dialog.
                ShadowDialog.reset();
                ShadowToast.reset();
            }
        }
    }
}
