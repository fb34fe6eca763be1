/*
 * Starts sign-up in one of two ways. If the config names a default sign-up form, that form is
 * pushed with a fresh form value. Otherwise a SignupFragment dialog is shown, and its login
 * callback logs the user in through LoginUtils.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.FragmentTransaction;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.ui.fragments.SignupFragment;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.values.SFormValue;

import org.apache.commons.lang3.StringUtils;

public class SignupClickListener implements Executor {

    private Activity activity;

    public SignupClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void execute() {
        String formId = SnappiiApplication.getConfig().getDefaultSignUpFormId();
        // isBlank treats null, empty and whitespace-only ids as absent, so all of those fall
        // through to the dialog.
        if (!StringUtils.isBlank(formId)) {
            // signup with form
            final SFormValue formValue = new SFormValue(formId);
            SnappiiApplication.getFormManager().pushForm(formValue);
        } else {
            // standard mode - show signupdialog
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            SignupFragment dialog = new SignupFragment();

            dialog.setListener(new LoginListener() {
                @Override
                public void onLogin(final UserLoginInfo info) {
                    LoginUtils.loginUser(info, null);
                }
            });

            // The fragment is added through the transaction under the tag "dialog".
            dialog.show(ft, "dialog");
        }
    }

}
