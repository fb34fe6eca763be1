/*
 * Runs a ShadowSubmitter for the form that config names as the auto-update form, when that control
 * is a UniversalForm. A volatile flag, claimed through the synchronized isSubmitInProgress check,
 * makes overlapping requests return at once. Each path after the claim clears the flag.
 */
package com.solrafen.snappii.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.submit.ShadowSubmitter;

import timber.log.Timber;

public class ShadowSubmitService extends IntentService {

    private volatile boolean isSubmitInProgress;

    public ShadowSubmitService() {
        super(OfflineSubmitService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (isSubmitInProgress()) {
            Timber.i("Submit is already in progress. Don't start another one.");
            return;
        }
        Config config = SnappiiApplication.getConfig();
        if (config == null) {
            Timber.i("Config is null");
            isSubmitInProgress = false;
            return;
        }
        final String formId = config.getAutoUpdateFormId();
        if (formId == null) {
            Timber.i("AutoUpdateFormId is null");
            isSubmitInProgress = false;
            return;
        }
        try {
            Control control = config.getControlById(formId);
            // Controls of any other type are skipped without a log entry.
            if (control instanceof UniversalForm) {
                ShadowSubmitter submitter = new ShadowSubmitter((UniversalForm) control);
                submitter.submit();
            }
        } catch (Exception e) {
            // A failing submit is only logged, and the flag below is still cleared.
            Timber.e(e);
        }
        isSubmitInProgress = false;
    }

    /**
     * Test-and-set: when the flag is free it is claimed and false is returned, so the caller goes
     * ahead; when it is taken, true is returned.
     */
    private synchronized boolean isSubmitInProgress() {
        if (!isSubmitInProgress) {
            isSubmitInProgress = true;
            return false;
        } else {
            return true;
        }
    }

    public static void startService(Context context) {
        context.startService(new Intent(context, ShadowSubmitService.class));
    }
}
