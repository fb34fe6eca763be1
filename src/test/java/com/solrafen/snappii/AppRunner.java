package com.solrafen.snappii;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.snappii.application.service.AppLoaderService;
import com.solrafen.snappii.server.AmazonServer;
import com.solrafen.snappii.server.SnappiiServer;
import com.solrafen.snappii.service.geotracking.TrackingService;
import com.solrafen.snappii.ui.activities.StartActivity;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.SView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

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

    private static final Map<String, Service> services = new HashMap<>();
    private static int lastStartId;

    private AppRunner() {
    }

    /** The server stand-in on the port of the bundled definition's requestProcessorUrl, for each test. */
    public static class Server extends ExternalResource {
        public SnappiiServer server;

        @Override
        protected void before() throws Exception {
            server = new SnappiiServer().start(8765);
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
            amazon = new AmazonServer().start(8769).createTable("trip_points", "sessionId", "time");
        }

        @Override
        protected void after() {
            amazon.stop();
        }
    }

    public static TabBottomAppActivity start() {
        // Android creates a bound service on its first bind; Robolectric binds to what it is handed
        Application app = RuntimeEnvironment.getApplication();
        TrackingService tracking = Robolectric.buildService(TrackingService.class).create().get();
        services.clear();
        services.put(TrackingService.class.getName(), tracking);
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

    /**
     * Sets off the alarms that are due and hands the intents started at services to them as Android does: each
     * service made once, then started (for tests whose job runs in started services; call it while waiting).
     */
    public static void runServices() throws ReflectiveOperationException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            boolean wallClock = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            if (alarm.triggerAtTime <= (wallClock ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                alarms.fireAlarm(alarm);
            }
        }
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get());
            }
            services.get(name).onStartCommand(intent, 0, ++lastStartId);
        }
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
