/*
 * Opens a form that returns a result, but only for a logged-in user. execute compares the
 * application's user info with the empty-user marker. A logged-in user gets the form built by the
 * base class, pushed for result; anyone else sees a login prompt. Accepting the prompt opens the
 * configured default login form, or a login dialog fragment when none is set. Cancelling does
 * nothing, so the button must be pressed again after logging in.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.navigation.NavigationAction;
import com.solrafen.snappii.ui.fragments.LoginFragment;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import org.apache.commons.lang3.StringUtils;

public class SPaymentFormButtonClick extends SFormButtonClickBase {

    private Context context;

    public SPaymentFormButtonClick(Context context,
                                   Control control,
                                   SFormValue parentFormValue,
                                   String parentControlKey) {
        super(control, parentFormValue, parentControlKey);
        this.context = context;
    }

    @Override
    public void execute() {
        if (!userIsAuthorized()) {
            showNeedToLoginDialog();
        } else {
            pushForm();
        }
    }

    /**
     * These are the same steps as SFormButtonClick.execute, except that pushFormForResult is used
     * so the caller receives the opened form's result.
     */
    private void pushForm() {
        SFormValue formValue = createFormValue();
        updateBoundsCount();
        SnappiiApplication.getFormManager().pushFormForResult(formValue, NavigationAction.DEFAULT);
    }

    private boolean userIsAuthorized() {
        // This is a reference comparison, so only the exact EMPTY_USER instance counts as logged
        // out.
        return SnappiiApplication.getInstance().getUserInfo() != UserLoginInfo.EMPTY_USER;
    }

    private void showNeedToLoginDialog() {
        // The dialog cannot be dismissed by back or outside touch, so the user must choose Login
        // or Cancel. The texts are localized and fall back to English.
        new AlertDialog.Builder(context)
                .setTitle(Utils.getLocalString("warning", "Warning"))
                .setMessage(Utils.getLocalString("loginAlertText", "Log in to your account to complete this action"))
                .setPositiveButton(Utils.getLocalString("loginButton", "Login"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showLoginForm();
                            }
                        })
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .setCancelable(false)
                .show();
    }

    private void showLoginForm() {
        // The context is cast to Activity, so this executor must be built with an Activity. The
        // transaction is used only by the fragment branch.
        FragmentManager fm = ((Activity) context).getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Config config = SnappiiApplication.getConfig();
        // A default login form id that is null, empty or whitespace falls back to the built-in
        // login fragment.
        if (StringUtils.isNotBlank(config.getDefaultLoginFormId())) {
            SFormValue formValue = new SFormValue(config.getDefaultLoginFormId());
            SnappiiApplication.getFormManager().pushForm(formValue);
        } else {
            LoginFragment loginFragment = new LoginFragment();
            loginFragment.show(ft, "user_info_fragment");
        }
    }
}
