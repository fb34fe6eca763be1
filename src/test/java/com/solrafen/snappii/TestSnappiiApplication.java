package com.solrafen.snappii;

import com.bumptech.glide.request.target.ViewTarget;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The app's Application as Robolectric runs it in tests (it picks "Test" + the manifest's class by name). A device
 * runs onCreate once a process; Robolectric runs it once a test in one class loader, so after each test the
 * process-wide state that onCreate may set only once (Glide's view tag id) is put back as a new process has it.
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
        try {
            for (String name : new String[]{"tagId", "isTagUsedAtLeastOnce"}) {
                Field field = ViewTarget.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? (Object) false : null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
