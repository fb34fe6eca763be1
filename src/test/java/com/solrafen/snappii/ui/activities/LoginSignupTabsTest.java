package com.solrafen.snappii.ui.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.server.SnappiiServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.solrafen.snappii.AppRunner.openTab;
import static com.solrafen.snappii.AppRunner.press;
import static com.solrafen.snappii.AppRunner.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The Login and Sign Up tabs of the bundled app against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginSignupTabsTest {
    /**
     * JUnit makes a new instance of the class for each test, so every test gets its own server
     * that holds only the users it adds.
     */
    @Rule
    public final AppRunner.Server stub = new AppRunner.Server();

    @Test
    public void loginTabLogsTheServersUserIn() {
        SnappiiServer.User ann = stub.server.addUser("ann@example.com", "secret", "Ann Lee");
        TabBottomAppActivity main = AppRunner.start();

        // the app loads anew for its user
        TabBottomAppActivity reloaded = logIn(main, "ann@example.com", "secret");
        // Read after the restart, because the logged-in user lives on the application and not on
        // the activity that was replaced.
        UserLoginInfo user = SnappiiApplication.getInstance().getUserInfo();
        assertEquals(ann.id, user.getID());
        assertEquals("Ann Lee", user.getName());
        // Header 0 is the side menu's user header; its name and e-mail must come from the user who
        // just logged in.
        View header = navigation(reloaded).getHeaderView(0);
        assertEquals("Ann Lee", ((TextView) header.findViewById(R.id.user_name)).getText().toString());
        assertEquals("ann@example.com", ((TextView) header.findViewById(R.id.user_email)).getText().toString());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        stub.server.addUser("ann@example.com", "secret", "Ann Lee");
        TabBottomAppActivity main = AppRunner.start();

        openTab(main, "Login");
        type(main, "login-email", "ann@example.com");
        type(main, "login-password", "wrong");
        press(main, "Log in");

        // The cast assumes the latest dialog is the alert with the server's message; the wait ends
        // once that alert exists.
        AlertDialog alert = AppRunner.waitFor(() -> (AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals("Invalid e-mail or password", shadowOf(alert).getMessage().toString());
        // The ID stays -1 after the rejected login, which shows that no user was set.
        assertEquals(-1, SnappiiApplication.getInstance().getUserInfo().getID());
    }

    @Test
    public void signUpTabCreatesTheUserOnTheServer() {
        TabBottomAppActivity main = AppRunner.start();

        openTab(main, "Sign Up");
        type(main, "signup-name", "Bob Stone");
        type(main, "signup-email", "bob@example.com");
        type(main, "signup-password", "bobpass1");
        press(main, "Sign up");

        // Sign-up reloads the app just as a login does; Bob is looked up only after the reload,
        // when the server has the account.
        TabBottomAppActivity reloaded = AppRunner.restarted(main);
        SnappiiServer.User bob = stub.server.findUser("bob@example.com");
        assertEquals("Bob Stone", bob.name);
        assertEquals(bob.id, SnappiiApplication.getInstance().getUserInfo().getID());

        // the new account logs in
        SnappiiApplication.getInstance().setUserInfo(null);
        // The user was cleared just before, so the ID check shows that this login set Bob, not the
        // earlier sign-up.
        logIn(reloaded, "bob@example.com", "bobpass1");
        assertEquals(bob.id, SnappiiApplication.getInstance().getUserInfo().getID());
    }

    @Test
    public void theSideMenusUserHeaderOpensTheProfileWhichSavesANewName() {
        SnappiiServer.User ann = stub.server.addUser("ann@example.com", "secret", "Ann Lee");
        TabBottomAppActivity reloaded = logIn(AppRunner.start(), "ann@example.com", "secret");

        TextView headerName = navigation(reloaded).getHeaderView(0).findViewById(R.id.user_name);
        headerName.performClick();
        // The value is null until the profile fragment is added and its dialog is created, so one
        // wait covers both steps.
        Dialog profile = AppRunner.waitFor(() -> {
            DialogFragment fragment = (DialogFragment) reloaded.getFragmentManager().findFragmentByTag("user_info_fragment");
            return fragment != null ? fragment.getDialog() : null;
        });
        EditText name = profile.findViewById(R.id.txt_signup_username);
        assertEquals("Ann Lee", name.getText().toString());
        name.setText("Ann Smith");
        ((EditText) profile.findViewById(R.id.txt_current_password)).setText("secret");
        // The save is made with the account's current password, "secret" from addUser.
        profile.findViewById(R.id.btn_save).performClick();

        // Wait until the header shows the new name, then check the server's copy and the app's
        // copy.
        AppRunner.waitFor(() -> "Ann Smith".contentEquals(headerName.getText()));
        // ann is the server's own record, so its name shows what the server saved.
        assertEquals("Ann Smith", ann.name);
        assertEquals("Ann Smith", SnappiiApplication.getInstance().getUserInfo().getName());
    }

    /** Logs in through the Login tab; returns the main activity of the app loaded anew for the user. */
    private static TabBottomAppActivity logIn(TabBottomAppActivity main, String email, String password) {
        openTab(main, "Login");
        type(main, "login-email", email);
        type(main, "login-password", password);
        press(main, "Log in");
        // The login reloads the app, so callers must go on with the returned activity, not with
        // main.
        return AppRunner.restarted(main);
    }

    private static NavigationView navigation(TabBottomAppActivity main) {
        // The first NavigationView in the window is taken to be the side menu.
        return AppRunner.views(main.getWindow().getDecorView(), NavigationView.class).get(0);
    }
}
