package com.solrafen.snappii.gcm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.utils.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Push notifications: the app registers at its start; an update push reloads it with its new version. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {
    @Rule
    public final AppRunner.Server stub = new AppRunner.Server();

    @Test
    public void theAppRegistersForPushAtItsStart() {
        AppRunner.start();

        List<Map<String, String>> registrations = AppRunner.waitFor(() ->
                stub.server.notificationRegistrations().size() == 2 ? stub.server.notificationRegistrations() : null);
        // the app's own sender (token type 0) and the service sender (1), each with its token for this device
        Set<String> tokenTypes = new HashSet<>();
        for (Map<String, String> registration : registrations) {
            assertEquals("task-manager", registration.get("appGUID"));
            assertEquals(Utils.getDeviceId(), registration.get("deviceId"));
            assertFalse(registration.get("deviceToken").isEmpty());
            tokenTypes.add(registration.get("deviceTokenType"));
        }
        assertEquals(new HashSet<>(Arrays.asList("0", "1")), tokenTypes);

        // the platform refreshes the token: the app registers both anew
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        Robolectric.buildService(SnappiiInstanceIDListenerService.class).create().get().onTokenRefresh();
        AppRunner.runStartedServices(RegistrationIntentService.class);
        AppRunner.waitFor(() -> stub.server.notificationRegistrations().size() == 4 ? true : null);
    }

    @Test
    public void anUpdatePushReloadsTheAppWithItsNewVersion() throws IOException {
        TabBottomAppActivity main = AppRunner.start();
        try (Reader reader = new FileReader("tools/config/control.json")) {
            JsonObject definition = new JsonParser().parse(reader).getAsJsonObject();
            definition.addProperty("appVersion", "2");
            definition.getAsJsonArray("tabs").get(0).getAsJsonObject().addProperty("title", "Add a task");
            stub.server.setConfig(definition.toString());
        }

        Intent push = new Intent(RuntimeEnvironment.getApplication(), SnappiiGcmListenerService.class)
                .putExtra("type", "service").putExtra("serviceType", "update").putExtra("appId", "1")
                .putExtra("appType", "live").putExtra("appVersion", "2").putExtra("appName", "Task Manager");
        Robolectric.buildService(SnappiiGcmListenerService.class, push).create().startCommand(0, 1);
        AlertDialog question = AppRunner.waitFor(() -> (AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals("Task Manager has been updated", shadowOf(question).getTitle().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TabBottomAppActivity reloaded = AppRunner.restarted(main);
        assertEquals("Add a task", reloaded.getSupportActionBar().getTitle().toString());
    }
}
