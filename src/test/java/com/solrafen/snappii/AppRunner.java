package com.solrafen.snappii;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solrafen.snappii.application.service.AppLoaderService;
import com.solrafen.snappii.gcm.RegistrationIntentService;
import com.solrafen.snappii.server.PlacesServer;
import com.solrafen.snappii.server.AmazonServer;
import com.solrafen.snappii.server.SnappiiServer;
import com.solrafen.snappii.server.StripeServer;
import com.solrafen.snappii.service.geotracking.TrackingService;
import com.solrafen.snappii.ui.activities.BaseSplashScreen;
import com.solrafen.snappii.ui.activities.StartActivity;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.activities.settings.SettingsActivity;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.advanced.list.view.ItemCellView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does: the manifest's Application, the launcher, the loader service it starts, then
 * the main activity the launcher opens.
 */
public final class AppRunner {

    /**
     * Services keyed by class name, each made once and then reused by later starts, as Android
     * does. start() clears this map. lastStartId is never reset, so start ids keep increasing
     * across all services.
     */
    private static final Map<String, Service> services = new HashMap<>();
    private static int lastStartId;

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
            // These ports must match the URLs in the bundled definition. The services are stopped
            // in the reverse order of starting.
            server = new SnappiiServer().start(8765);
            stripe = new StripeServer().start(8790);
        }

        @Override
        protected void after() {
            stripe.stop();
            server.stop();
        }
    }

    /** The Google Places stand-in on the port of the manifest's googlePlacesUrl, for each test. */
    public static class Places extends ExternalResource {
        public PlacesServer server;

        @Override
        protected void before() throws Exception {
            server = new PlacesServer().start(8769);
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    /** The Amazon stand-in on the port of the app's amazonEndpoint, with the bundled definition's Dynamo table. */
    public static class Amazon extends ExternalResource {
        public AmazonServer amazon;

        @Override
        protected void before() throws Exception {
            // The app writes trip points to this table, so it must exist first. Its key names are
            // as passed here.
            amazon = new AmazonServer().start(8771).createTable("trip_points", "sessionId", "time");
        }

        @Override
        protected void after() {
            amazon.stop();
        }
    }

    public static TabBottomAppActivity start() {
        // Android creates a bound service on its first bind; Robolectric binds to what it is handed
        Application app = RuntimeEnvironment.getApplication();
        // Made before the launcher runs, so the app's first bind finds it. The binder from onBind
        // is what every bind to TrackingService receives.
        TrackingService tracking = Robolectric.buildService(TrackingService.class).create().get();
        // Drops the services of an earlier start, so no state carries over between tests.
        services.clear();
        services.put(TrackingService.class.getName(), tracking);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackingService.class), tracking.onBind(null));
        return loaded(Robolectric.buildActivity(StartActivity.class).setup());
    }

    /** The main activity after the app restarted itself through its launcher. */
    public static TabBottomAppActivity restarted(Activity main) {
        // The launcher intent that the old main activity started; the new launch is built from
        // that intent.
        Intent restart = waitFor(() -> started(shadowOf(main).getNextStartedActivity(), StartActivity.class));
        return loaded(Robolectric.buildActivity(StartActivity.class, restart).setup());
    }

    /** The main activity after the app was opened with an intent (another app's, or its own) that its splash answers. */
    public static TabBottomAppActivity opened(Intent intent) {
        ActivityInfo answers = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
        // Fails the test when the intent would reach another activity, instead of opening a splash
        // that Android would not open.
        if (!BaseSplashScreen.class.getName().equals(answers.name)) {
            throw new AssertionError(answers.name + " answers " + intent);
        }
        return loaded(Robolectric.buildActivity(BaseSplashScreen.class, intent).setup());
    }

    /** The main activity that the splash opens once it loaded the app. */
    private static TabBottomAppActivity loaded(ActivityController<? extends BaseSplashScreen> splash) {
        // Robolectric only records the loader start that the splash makes, so the test runs it
        // here with flags 0 and start id 1.
        Intent loadRequest = waitFor(() -> started(
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), AppLoaderService.class));
        Robolectric.buildService(AppLoaderService.class, loadRequest).create().startCommand(0, 1);
        Intent next = waitFor(() -> started(shadowOf(splash.get()).getNextStartedActivity(), TabBottomAppActivity.class));
        // The splash must finish before the main activity is built; otherwise a later load would
        // open the main activity a second time.
        finished(splash);
        // Loading starts the registration service, whose work must run before the main screen is
        // used.
        runStartedServices(RegistrationIntentService.class);
        return Robolectric.buildActivity(TabBottomAppActivity.class, next).setup().get();
    }

    /**
     * Android stops and destroys an activity that finished (the splash, once it opened the main activity);
     * Robolectric leaves it to the test, and a splash left started would open the main activity again at the next load.
     */
    private static void finished(ActivityController<?> activity) {
        if (activity.get().isFinishing()) {
            activity.pause().stop().destroy();
        }
    }

    /** The intent when it starts this class (others, such as permission requests, are passed over). */
    private static Intent started(Intent intent, Class<?> type) {
        return intent != null && intent.getComponent() != null
                && type.getName().equals(intent.getComponent().getClassName()) ? intent : null;
    }

    /**
     * Android runs a started service; Robolectric only records its intent. Runs the intents next in the record that
     * start this service.
     */
    public static void runStartedServices(Class<? extends Service> type) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Peeks first, so an intent for some other service stays in the record for runServices.
        while (started(app.peekNextStartedService(), type) != null) {
            startService(app.getNextStartedService());
        }
    }

    /** Starts the app on a device that lets it use its location and reports a fix at the place. */
    public static TabBottomAppActivity startAt(double latitude, double longitude) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TabBottomAppActivity main = start();
        locate(latitude, longitude);
        return main;
    }

    /** Picks the tab in the side navigation as a tap on its item does, and waits until the tab shows. */
    public static void openTab(TabBottomAppActivity main, String title) {
        // Performing the menu action runs the navigation view's own selection handling. The tab
        // counts as open once the action bar shows its title.
        Menu menu = views(main.getWindow().getDecorView(), NavigationView.class).get(0).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                waitFor(() -> title.contentEquals(main.getSupportActionBar().getTitle()));
                return;
            }
        }
        throw new AssertionError("No tab " + title);
    }

    /** Opens Settings from the side menu, as a tap on its item does. */
    public static SettingsActivity openSettings(TabBottomAppActivity main) {
        views(main.getWindow().getDecorView(), NavigationView.class).get(0)
                .getMenu().performIdentifierAction(com.snappii_corp.task_manager.R.id.menu_settings, 0);
        Intent open = waitFor(() -> started(shadowOf(main).getNextStartedActivity(), SettingsActivity.class));
        return Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
    }

    /** The user lets the app locate the device, and Android's location service reports it at this point. */
    public static void locate(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        // Granted again here, so this also works after a plain start().
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // the app listens for updates from its start, on a thread of its own
        waitFor(() -> {
            shadowOf(manager).simulateLocation(location);
            Location known = SnappiiApplication.getInstance().getLocation();
            return known.getLatitude() == latitude && known.getLongitude() == longitude;
        });
    }

    /** Runs the main looper until the condition gives a value (the loader and network work on their own threads). */
    public static <T> T waitFor(Callable<T> condition) {
        try {
            // 400 passes with a 50 ms sleep each gives about 20 seconds, plus idle time, before
            // the timeout.
            for (int i = 0; i < 400; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                T value = condition.call();
                // Both null and FALSE mean "not yet". Any other value, TRUE included, ends the
                // wait and is returned.
                if (value != null && !Boolean.FALSE.equals(value)) {
                    return value;
                }
                Thread.sleep(50);
            }
        } catch (Exception e) {
            // An exception from the condition ends the wait at once; it is not retried.
            throw new AssertionError(e);
        }
        throw new AssertionError("Timed out waiting");
    }

    /**
     * Sets off the alarms that are due and hands the intents started at services to them as Android does: each
     * service made once, then started (for tests whose job runs in started services; call it while waiting).
     */
    public static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // RTC alarms are due by the wall clock, ELAPSED ones by the time since boot, so each
            // is compared with the matching clock.
            boolean wallClock = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            if (alarm.triggerAtTime <= (wallClock ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                alarms.fireAlarm(alarm);
            }
        }
        // Runs until the record is empty, including intents that the services run here start
        // themselves.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            startService(intent);
        }
    }

    /** Hands a started intent to its service as Android does: the service made once, then started. */
    private static void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (!services.containsKey(name)) {
            try {
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        services.get(name).onStartCommand(intent, 0, ++lastStartId);
    }

    public static View content(Activity activity) {
        return activity.findViewById(com.snappii_corp.task_manager.R.id.app_content);
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> V control(View root, String controlId) {
        for (View view : views(root, View.class)) {
            // Returns the first match in depth-first order, so a parent comes before its children.
            if (view instanceof SView && controlId.equals(((SView<?>) view).getControlId())) {
                return (V) view;
            }
        }
        return null;
    }

    public static void type(TabBottomAppActivity main, String controlId, String text) {
        // Waits because controls appear only after the form has loaded.
        View control = waitFor(() -> control(content(main), controlId));
        // Types into the first EditText inside the control.
        views(control, EditText.class).get(0).setText(text);
    }

    /** Presses the action bar button of the current form that has this title. */
    public static void press(TabBottomAppActivity main, String title) {
        Toolbar toolbar = views(main.getWindow().getDecorView(), Toolbar.class).get(0);
        MenuItem item = waitFor(() -> {
            Menu menu = toolbar.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                // String.valueOf turns a styled title into plain text before the comparison.
                if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                    return menu.getItem(i);
                }
            }
            return null;
        });
        toolbar.getMenu().performIdentifierAction(item.getItemId(), 0);
    }

    /**
     * Taps the item of the activity's action bar that has this title: on the bar, or past the bar's room in the
     * menu that its last button opens.
     */
    public static void pressAction(Activity activity, String title) {
        // The first shown bar that has items; an empty or hidden bar belongs to no current form.
        ActionMenuView bar = waitFor(() -> views(activity.getWindow().getDecorView(), ActionMenuView.class).stream()
                .filter(view -> view.isShown() && view.getChildCount() > 0).findFirst().orElse(null));
        TextView item = textView(bar, title);
        if (item != null) {
            item.performClick();
            return;
        }
        // When the title is not on the bar, the last button opens the overflow menu.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        // Lets the popup window attach before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        List<View> windows = Shadow.<ShadowWindowManagerImpl>extract(activity.getWindowManager()).getViews();
        // The overflow menu is the window added last.
        ListView menu = views(windows.get(windows.size() - 1), ListView.class).get(0);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (textView(menu.getChildAt(i), title) != null) {
                shadowOf(menu).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("No action " + title);
    }

    /** The list's cell showing the text, if any. */
    public static View cell(TabBottomAppActivity main, String text) {
        // Only shown cells count, so a hidden cell that holds the same text is passed over.
        for (ItemCellView cell : views(content(main), ItemCellView.class)) {
            if (cell.isShown() && textView(cell, text) != null) {
                return cell;
            }
        }
        return null;
    }

    public static TextView textView(View root, String text) {
        for (TextView view : views(root, TextView.class)) {
            // contentEquals compares the characters whatever CharSequence type the view holds,
            // styled text included.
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

    /**
     * Depth-first, with the root itself included when it is of the type.
     */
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
