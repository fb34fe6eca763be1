package com.solrafen.snappii;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solrafen.snappii.application.service.AppLoaderService;
import com.solrafen.snappii.server.SnappiiServer;
import com.solrafen.snappii.server.StripeServer;
import com.solrafen.snappii.service.geotracking.TrackingService;
import com.solrafen.snappii.ui.activities.StartActivity;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.advanced.list.view.ItemCellView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does: the manifest's Application, the launcher, the loader service it starts, then
 * the main activity the launcher opens.
 */
public final class AppRunner {

    private AppRunner() {
    }

    /**
     * The server stand-in on the port of the bundled definition's requestProcessorUrl, and the Stripe stand-in on
     * that of its paymentSettings.apiBase, for each test.
     */
    public static class Server extends ExternalResource {
        public SnappiiServer server;
        public StripeServer stripe;

        @Override
        protected void before() throws Exception {
            server = new SnappiiServer().start(8765);
            stripe = new StripeServer().start(8790);
        }

        @Override
        protected void after() {
            stripe.stop();
            server.stop();
        }
    }

    public static TabBottomAppActivity start() {
        // Android creates a bound service on its first bind; Robolectric binds to what it is handed
        Application app = RuntimeEnvironment.getApplication();
        TrackingService tracking = Robolectric.buildService(TrackingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackingService.class), tracking.onBind(null));
        ActivityController<StartActivity> splash = Robolectric.buildActivity(StartActivity.class).setup();
        Intent loadRequest = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(AppLoaderService.class, loadRequest).create().startCommand(0, 1);
        Intent main = waitFor(() -> shadowOf(splash.get()).getNextStartedActivity());
        return Robolectric.buildActivity(TabBottomAppActivity.class, main).setup().get();
    }

    /** Picks the tab in the side navigation as a tap on its item does. */
    public static void openTab(TabBottomAppActivity main, String title) {
        Menu menu = views(main.getWindow().getDecorView(), NavigationView.class).get(0).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                return;
            }
        }
        throw new AssertionError("No tab " + title);
    }

    /** Runs the main looper until the condition gives a value (the loader and network work on their own threads). */
    public static <T> T waitFor(Callable<T> condition) {
        try {
            for (int i = 0; i < 400; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                T value = condition.call();
                if (value != null && !Boolean.FALSE.equals(value)) {
                    return value;
                }
                Thread.sleep(50);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("Timed out waiting");
    }

    public static View content(Activity activity) {
        return activity.findViewById(com.snappii_corp.task_manager.R.id.app_content);
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> V control(View root, String controlId) {
        for (View view : views(root, View.class)) {
            if (view instanceof SView && controlId.equals(((SView<?>) view).getControlId())) {
                return (V) view;
            }
        }
        return null;
    }

    /** The main activity after the app restarted itself through its launcher. */
    public static TabBottomAppActivity restarted(TabBottomAppActivity main) {
        Intent restart = waitFor(() -> started(shadowOf(main).getNextStartedActivity(), StartActivity.class));
        ActivityController<StartActivity> splash = Robolectric.buildActivity(StartActivity.class, restart).setup();
        Intent loadRequest = waitFor(() -> started(
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), AppLoaderService.class));
        Robolectric.buildService(AppLoaderService.class, loadRequest).create().startCommand(0, 1);
        Intent next = waitFor(() -> shadowOf(splash.get()).getNextStartedActivity());
        return Robolectric.buildActivity(TabBottomAppActivity.class, next).setup().get();
    }

    /** The intent when it starts this class (others, such as permission requests, are passed over). */
    private static Intent started(Intent intent, Class<?> type) {
        return intent != null && intent.getComponent() != null
                && type.getName().equals(intent.getComponent().getClassName()) ? intent : null;
    }

    public static void type(TabBottomAppActivity main, String controlId, String text) {
        View control = waitFor(() -> control(content(main), controlId));
        views(control, EditText.class).get(0).setText(text);
    }

    /** Presses the action bar button of the current form that has this title. */
    public static void press(TabBottomAppActivity main, String title) {
        Toolbar toolbar = views(main.getWindow().getDecorView(), Toolbar.class).get(0);
        MenuItem item = waitFor(() -> {
            Menu menu = toolbar.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                    return menu.getItem(i);
                }
            }
            return null;
        });
        toolbar.getMenu().performIdentifierAction(item.getItemId(), 0);
    }

    /** The list's cell showing the text, if any. */
    public static View cell(TabBottomAppActivity main, String text) {
        for (ItemCellView cell : views(content(main), ItemCellView.class)) {
            if (cell.isShown() && textView(cell, text) != null) {
                return cell;
            }
        }
        return null;
    }

    public static TextView textView(View root, String text) {
        for (TextView view : views(root, TextView.class)) {
            if (text.contentEquals(view.getText()) && view.isShown()) {
                return view;
            }
        }
        return null;
    }

    public static <V> List<V> views(View root, Class<V> type) {
        List<V> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <V> void collect(View view, Class<V> type, List<V> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, found);
            }
        }
    }
}
