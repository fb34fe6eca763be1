package com.solrafen.snappii.application;

import android.support.design.widget.NavigationView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.server.SnappiiServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.activities.settings.SettingsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The app's strings from the server stand-in: shown instead of the string resources, kept for the next starts. */
@RunWith(RobolectricTestRunner.class)
public class ServerStringsTest {
    @Rule
    public final AppRunner.Server stub = new AppRunner.Server();

    @Test
    public void theServersStringReplacesTheResourceAndTheResourcesAnswerTheKeysItLacks() {
        // Only settingsButton is set, so every other key falls back to the string resources, as
        // the checks below show.
        stub.server.putLocalizableString("settingsButton", "Réglages");
        TabBottomAppActivity main = AppRunner.start();

        assertEquals("Réglages", settingsItem(main));
        AppRunner.openTab(main, "Tasks");
        TextView search = AppRunner.waitFor(() -> (TextView) AppRunner.content(main).findViewById(R.id.simpleSearchButton));
        assertEquals("Search", search.getText().toString());
        SettingsActivity settings = AppRunner.openSettings(main);
        assertEquals("Use current location", ((TextView) settings.findViewById(R.id.settings_use_current_location)).getText().toString());
    }

    @Test
    public void theStringsAreKeptOfflineAndLoadedAnewWhenTheStringsVersionChanges() throws Exception {
        stub.server.putLocalizableString("settingsButton", "Réglages");
        AppRunner.start();

        // With the server down, the strings come from what the first start kept.
        stub.server.stop();
        assertEquals("Réglages", settingsItem(startAgain()));

        // The server restarts on the same port with a changed string. While the definition's
        // versions are unchanged, the app keeps its stored strings.
        stub.server = new SnappiiServer().start(8765);
        stub.server.putLocalizableString("settingsButton", "Paramètres");
        assertEquals("Réglages", settingsItem(startAgain()));

        // a newer definition on the server with new strings
        JsonObject definition = new JsonParser().parse(new String(
                Files.readAllBytes(Paths.get("tools/config/control.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        // Raising stringsVersion, together with appVersion, is what makes the next start fetch the
        // strings again.
        definition.addProperty("appVersion", "2");
        definition.addProperty("stringsVersion", "2");
        stub.server.setConfig(definition.toString());
        assertEquals("Paramètres", settingsItem(startAgain()));
    }

    /** Starts the app anew, past the activities and services that the last start started. */
    private static TabBottomAppActivity startAgain() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Each call removes one queued intent, so the loop ends when both queues are empty.
        // Because of ||, services are drained before activities.
        while (app.getNextStartedService() != null || app.getNextStartedActivity() != null) {
            // passed over
        }
        return AppRunner.start();
    }

    private static String settingsItem(TabBottomAppActivity main) {
        // The settings item is in the navigation drawer, so it is looked up in the decor view
        // rather than the content.
        return AppRunner.views(main.getWindow().getDecorView(), NavigationView.class).get(0)
                .getMenu().findItem(R.id.menu_settings).getTitle().toString();
    }
}
