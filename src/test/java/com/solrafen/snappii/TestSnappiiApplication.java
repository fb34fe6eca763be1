package com.solrafen.snappii;

import com.bumptech.glide.request.target.ViewTarget;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.orm.FormSubmitTaskHelper;
import com.solrafen.snappii.database.orm.ShadowDataSourceHelper;
import com.solrafen.snappii.database.orm.UserActionsTableHelper;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's Application as Robolectric runs it in tests (it picks "Test" + the manifest's class by name). A device
 * starts each run in a new process; Robolectric runs all tests in one class loader, so after each test the
 * process-wide state the app keeps in statics is put back as a new process has it: Glide's view tag id (which
 * onCreate may set only once) and the data layer's singletons, which hold the last test's databases and listeners.
 */
public class TestSnappiiApplication extends SnappiiApplication implements TestLifecycleApplication {

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        reset(ViewTarget.class, "tagId", null);
        reset(ViewTarget.class, "isTagUsedAtLeastOnce", false);
        reset(DataSourceManager.class, "instance", null);
        reset(ShadowDataSourceHelper.class, "helper", null);
        reset(ShadowDataSourceHelper.class, "usageCounter", new AtomicInteger(0));
        reset(FormSubmitTaskHelper.class, "helper", null);
        reset(FormSubmitTaskHelper.class, "usageCounter", new AtomicInteger(0));
        reset(UserActionsTableHelper.class, "helper", null);
        reset(UserActionsTableHelper.class, "usageCounter", new AtomicInteger(0));
    }

    private static void reset(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
