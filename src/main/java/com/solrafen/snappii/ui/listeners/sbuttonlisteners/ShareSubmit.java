/*
 * Gathers shareable data from a form, namely an optional screenshot plus the non-empty values of
 * sharing-enabled controls, and hands it to a share list screen. In predefined-only mode it
 * instead sends a fixed email through a chooser. execute first asks a FormView parent to update
 * its values and continues only when the form runs the callback; any other parent continues at
 * once. The work then runs in an AsyncTask: a progress dialog appears first, the background step
 * collects values and waits for a screenshot taken on the UI thread, and the final step dismisses
 * the dialog and starts the next screen.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ShareButton;
import com.solrafen.snappii.ui.activities.ShareInputListActivity;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SValue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ShareSubmit implements Executor {

    private Context context;
    /**
     * Candidate controls for sharing; only those with sharing enabled contribute values.
     */
    private List<Control> buttons;
    private SView view;
    private SFormValue formValue;
    private ShareButton shareButton;
    /**
     * Set in onPreExecute and dismissed in onPostExecute; stays null if showing it failed.
     */
    private ProgressDialog dialog;
    private View parentView;

    public ShareSubmit(ShareButton shareButton, SView view, SFormValue formValue, List<Control> buttons, View parentView) {
        this.shareButton = shareButton;
        this.formValue = formValue;
        this.view = view;
        // The SView must also be an Android View, or this cast throws ClassCastException.
        this.context = ((View) view).getContext();
        this.buttons = buttons;
        this.parentView = parentView;
    }

    @Override
    public void execute() {
        Runnable continueRunnable = new Runnable() {
            @Override
            public void run() {
                ShareAsyncTask task = new ShareAsyncTask();
                task.execute();
            }
        };
        if (parentView instanceof FormView) {
            FormView formView = (FormView)parentView;
            // The task starts only when the form runs continueRunnable, so values are gathered
            // after the form has updated them.
            formView.updateValue(continueRunnable);
        }
        else {
            continueRunnable.run();
        }

    }

    private class ShareAsyncTask extends AsyncTask<Void, Void, ArrayList<SValue>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // A failure to show the dialog is only logged and leaves dialog null, which
                // onPostExecute checks before dismissing.
                dialog = ProgressDialog.show(context, "", context.getString(R.string.loadingLabel), true);
            } catch (Exception e) {
                Timber.e(e.getMessage());
            }
        }

        @Override
        protected ArrayList<SValue> doInBackground(Void... params) {
            // In predefined-only mode nothing is collected; onPostExecute ignores the empty list
            // and sends the configured email instead.
            if (!shareButton.isSharePredefinedOnly()) {
                ArrayList<SValue> result = new ArrayList<SValue>();
                if (shareButton.isAttachScreenshot()) {
                    try {
                        // Lock will catch when screen shot rendering is done
                        ScreenshotRunnable runnable = new ScreenshotRunnable();
                        Activity scope = (Activity) context;
                        // The lock is taken before the runnable is posted. The UI thread needs the
                        // same monitor to set the flag and notify, and wait releases it, so the
                        // notify cannot slip in before this thread is waiting. The while loop also
                        // covers spurious wakeups.
                        synchronized (runnable) {
                            // catching the event
                            scope.runOnUiThread(runnable);
                            // wait for rendering finished
                            while (!runnable.isScreenshotFinished()) {
                                runnable.wait();
                            }
                        }

                        SImageValue imageValue = new SImageValue();
                        // screenshot is assigned before the volatile flag is written, so once the
                        // loop sees the flag this thread also sees the file reference.
                        imageValue.setPath(runnable.getScreenshot().getPath());
                        result.add(imageValue);
                    } catch (InterruptedException e) {
                        Timber.e(e.getMessage());
                        Toast.makeText(context, Utils.getLocalString("screenShotError", "Error while taking screenshot"),
                                Toast.LENGTH_LONG).show();
                    }
                }
                // Example: with three buttons, two of them sharing-enabled and one of those two
                // holding an empty value, only one value is added after the screenshot.
                for (Control c : buttons) {
                    if (c.isSharingEnabled()) {
                        SValue sValue = formValue.getValueByControlId(c.getControlId());
                        // A null value means the form holds nothing for that control id.
                        if (sValue != null && !sValue.isEmpty()){
                            result.add(sValue);
                        }
                    }
                }
                return result;
            } else {
                return new ArrayList<>();
            }
        }
 
        
        @Override
        protected void onPostExecute(ArrayList<SValue> result) {

            try {
                if (dialog != null)
                    dialog.dismiss();
            } catch (Exception e) {
                Timber.e(e.getMessage());
            }
            if (!shareButton.isSharePredefinedOnly()) {
                Intent intent = new Intent(context, ShareInputListActivity.class);
                // The collected values, with the screenshot first when there is one, go to
                // ShareInputListActivity together with the share button's id.
                intent.putExtra("shareItems", result);
                intent.putExtra("shareButtonId", shareButton.getControlId());
                context.startActivity(intent);
            } else {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { shareButton.getEmailAddress() });
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, shareButton.getSubject());
                // User tags in the configured message are replaced with the current user's info
                // before the email chooser opens.
                emailIntent.putExtra(Intent.EXTRA_TEXT, UserLoginInfo.replaceUserTags(shareButton.getMessage(), SnappiiApplication.getInstance().getUserInfo()));
                context.startActivity(Intent.createChooser(emailIntent, Utils.getLocalString("shareOptionsTitle", "Share")));
            }
        }

        /**
         * Runs on the UI thread, renders the root view to a file and wakes the background thread
         * waiting on this object.
         */
        private class ScreenshotRunnable implements Runnable {
            private File screenshot;
            /**
             * volatile so that the background thread's loop sees the write made on the UI thread.
             */
            private volatile boolean screenshotFinished = false;

            @Override
            public void run() {
                // Rendering happens outside the monitor; only setting the flag and calling notify
                // need the lock.
                screenshot = ViewUtils.makeScreenShot(((View) view).getRootView());
                synchronized (this) {
                    screenshotFinished = true;
                    notify();
                }
            }

            private boolean isScreenshotFinished() {
                return screenshotFinished;
            }

            public File getScreenshot() {
                return screenshot;
            }
        }
    }

}
