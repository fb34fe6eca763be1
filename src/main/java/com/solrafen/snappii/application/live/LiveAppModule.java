/*
 * Supplies the live variant's collaborators to the shared app module base. It reads the app id
 * once from an integer resource and caches it, and it builds one processor URL provider in the
 * constructor and returns that same provider on every call. It creates new action bar, exit,
 * notification and restarter objects on each request. Credentials come from a live credentials
 * provider created through the base class hook. Every login change asks for a reload, and the
 * trial check always reports not expired.
 */
package com.solrafen.snappii.application.live;

import android.content.Context;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.application.AbstractAppModule;
import com.solrafen.snappii.application.ActionBarPresenter;
import com.solrafen.snappii.application.AppInfo;
import com.solrafen.snappii.application.AppLoadRequest;
import com.solrafen.snappii.application.AppRestarter;
import com.solrafen.snappii.application.DefaultActionBarPresenter;
import com.solrafen.snappii.application.ExitAppBehaviour;
import com.solrafen.snappii.application.NotificationSupport;
import com.solrafen.snappii.application.ProcessorUrlProvider;
import com.solrafen.snappii.application.UserCredentialsProvider;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.NewSnappiiRequestor;

public class LiveAppModule<T extends AppInfo> extends AbstractAppModule<T> {
    private final ProcessorUrlProvider processorUrlProvider;
    private final Object appIdLocker = new Object();
    private Long appId;

    public LiveAppModule(Context applicationContext, NewSnappiiRequestor requestor, AppLoadRequest appLoadRequest) {
        super(applicationContext, requestor, appLoadRequest);
        // Created once, after the superclass constructor has run, so getProcessorUrlProvider hands
        // back the same instance each time.
        processorUrlProvider = createProcessorUrlProvider();
    }

    @Override
    public long getAppId() {
        // Lazily loads the id. The outer check skips the lock once a value is cached, and the
        // inner check under the lock keeps a second thread that also saw null from loading it
        // again.
        if (appId == null) {
            synchronized (appIdLocker) {
                if (appId == null) {
                    // The resource integer is widened to long and boxed here, so later calls
                    // return the cached value without touching resources.
                    appId = (long) getApplicationContext().getResources().getInteger(R.integer.appDbId);
                }
            }
        }
        return appId;
    }

    @Override
    public ActionBarPresenter getActionBarPresenter() {
        return new DefaultActionBarPresenter();
    }

    @Override
    public boolean shouldReloadAfterLoginChange(UserLoginInfo userLoginInfo) {
        return true;
    }

    @Override
    public ExitAppBehaviour getExitBehaviour() {
        return new LiveExitBehaviour();
    }

    @Override
    public ProcessorUrlProvider getProcessorUrlProvider() {
        return processorUrlProvider;
    }

    @Override
    public NotificationSupport getNotificationSupport() {
        return new LiveNotificationSupport();
    }

    @Override
    public AppRestarter getAppRestarter() {
        return new LiveAppRestarter();
    }

    @Override
    protected UserCredentialsProvider createCredentialsProvider() {
        return new LiveAppCredentialsProvider();
    }

    private ProcessorUrlProvider createProcessorUrlProvider() {
        return new LiveProcessorUrlProvider();
    }

    public String getVersionName() {
        return "1.0.15";
    }

    @Override
    public boolean isTrialAndExpired() {
        return false;
    }
}
