package com.solrafen.snappii;

import android.support.v4.content.FileProvider;

import com.bumptech.glide.request.target.ViewTarget;
import com.solrafen.snappii.application.DefaultProcessorUrlProvider;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.orm.FormSubmitTaskHelper;
import com.solrafen.snappii.database.orm.PendingQueryHelper;
import com.solrafen.snappii.database.orm.SaveFormValueHelper;
import com.solrafen.snappii.database.orm.ShadowDataSourceHelper;
import com.solrafen.snappii.database.orm.UserActionsTableHelper;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.SnappiiApiClient;
import com.solrafen.snappii.ui.view.OfflineModeManager;
import com.solrafen.snappii.utils.DeviceInfo;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's Application as Robolectric makes it for each test (it finds it by this name). Android makes one a
 * process; Robolectric runs all tests of a run in one: what the app keeps process-wide (Glide's view tag id, which
 * may be set once, the event bus, the singletons bound to the previous test's application) starts anew here.
 */
public class TestSnappiiApplication extends SnappiiApplication {

    /**
     * Android builds one Application per process, but Robolectric builds one per test in the same
     * JVM. Every reset here must come before super.onCreate, or the app's setup would reuse
     * objects the previous test left.
     */
    @Override
    public void onCreate() {
        // The id and the used-once flag are cleared together, so the app can set Glide's tag id
        // again without Glide's once-only check failing.
        ReflectionHelpers.setStaticField(ViewTarget.class, "tagId", null);
        ReflectionHelpers.setStaticField(ViewTarget.class, "isTagUsedAtLeastOnce", false);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(NewSnappiiRequestor.class, "commonInstance", null);
        // the file provider's roots are the previous test's data dir
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // Each of these keeps its single object in a static field named instance. Clearing it
        // stops the object holding on to the previous test's application and data.
        for (Class<?> singleton : new Class<?>[]{DataSourceManager.class, OfflineModeManager.class, SnappiiApiClient.class,
                ActivityResultBus.class, DeviceInfo.class, DefaultProcessorUrlProvider.class}) {
            ReflectionHelpers.setStaticField(singleton, "instance", null);
        }
        // The ORM helpers are kept together with a usage count. Both are reset, so a count left
        // over from the last test does not apply to the new helper.
        for (Class<?> helper : new Class<?>[]{UserActionsTableHelper.class, ShadowDataSourceHelper.class,
                FormSubmitTaskHelper.class, PendingQueryHelper.class, SaveFormValueHelper.class}) {
            ReflectionHelpers.setStaticField(helper, "helper", null);
            ReflectionHelpers.setStaticField(helper, "usageCounter", new AtomicInteger());
        }
        super.onCreate();
    }
}
