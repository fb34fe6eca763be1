/*
 * Handles a forgot-password tap. It hides the keyboard, stops with a notice when there is no
 * network connection, reads the email address and asks the requestor to send reset instructions,
 * then reports the outcome in toasts. The email comes either from a plain text field or, for a
 * form, from the value of an email login input found in the app config. Clicks reach the same path
 * from either constructor, and execute() replays a click on the stored view, which only the form
 * constructor sets.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.LoginSignUpInput;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.commands.ForgotPasswordCommand;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class ForgotPasswordListener implements View.OnClickListener, Executor {

    private NewSnappiiRequestor requestor;
    private TextView emailInput;
    private SFormValue formValue;
    /**
     * Holds the address from the latest click. It is only reassigned when a form value or a text
     * field is present.
     */
    private String email;

    private View view;

    /**
     * Text-field variant: the email is read from the given view at click time, and the view field
     * is left unset.
     */
    public ForgotPasswordListener(TextView view, NewSnappiiRequestor requestor) {
        this.emailInput = view;
        this.requestor = requestor;

    }

    /**
     * Form variant: the email is resolved from the form value through the config, and the view is
     * kept so execute() can replay a click.
     */
    public ForgotPasswordListener(SView view, SFormValue value, NewSnappiiRequestor requestor) {
        this.formValue = value;
        this.requestor = requestor;
        this.view = (View) view;
    }

    @Override
    public void onClick(View button) {
        final Context context = button.getContext();

        InputMethodManager imm = (InputMethodManager) button.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before any check, so it closes even when no request is sent.
        imm.hideSoftInputFromWindow(button.getWindowToken(), 0);

        // When offline, only a non-cancelable notice is shown and no request is made.
        if (!Utils.isConnected()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(button.getContext());
            builder.setMessage(Utils.getLocalString("noInternetConnection", "No internet connection"))
                    .setCancelable(false)
                    .setPositiveButton(Utils.getLocalString("yesButton", "Yes"), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
            return;
        }
        // A form value takes priority over a text field when both are set.
        if (formValue != null) {
            email = getEmail();
        } else if (emailInput != null) {
            email = emailInput.getText().toString();
        }


        // Blank covers null, empty and whitespace-only input. For example, "  " shows the prompt
        // and stops.
        if (StringUtils.isBlank(email)) {
            Toast.makeText(context, Utils.getLocalString("emailAddressForPasswordMessage",
                    "Please enter your email address. The password reset instructions will be emailed to you shortly."), Toast.LENGTH_LONG).show();
            return;
        }


        try {
            final String appId = SnappiiApplication.getConfig().getAppId();
            final ForgotPasswordCommand cmd = new ForgotPasswordCommand.Builder()
                    .setAppId(appId)
                    .setEmail(email).build();
            // The reply is handled asynchronously. Success is judged only by the response text
            // containing "Success"; any other text shows nothing.
            requestor.getForgotPassword(cmd, new BaseAsyncHandler<String>() {
                @Override
                public void onSuccess(String result) {
                    if (result.contains("Success")) {
                        Toast.makeText(context, Utils.getLocalString("emailButtonTappedMessage",
                                "Instructions to reset your password have been emailed to you."), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(Exception exception) {
                    // Only API errors reach the user, with their own message. Other failures are
                    // dropped without a message.
                    if (exception instanceof SnappiiApiException) {
                        String message = ((SnappiiApiException) exception).getMessage();
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (Exception e) {
            // Failures while building or sending the command are only logged.
            Timber.e(e);
        }
    }

    @Override
    public void execute() {
        onClick(view);
    }

    /**
     * Returns null when the config, the login control or its pages are missing, or when no
     * matching input has a value.
     */
    private String getEmail() {
        // find the last email LoginSignUpInput control of the login form and retrieve its value
        String loginId = formValue.getControlId();
        Config config = SnappiiApplication.getConfig();
        if (config == null) return null;
        Control loginControl = config.getControlById(loginId);
        if (loginControl == null || loginControl.getPages() == null) return null;
        String email = null;
        for (SnappiiPage page : loginControl.getPages()) {
            for (Control control : page.getControls()) {
                if (control instanceof LoginSignUpInput
                        && "email".equals(((LoginSignUpInput) control).getLoginField())) {
                    String controlId = control.getControlId();
                    SValue val = formValue.getValueByControlId(controlId);
                    // A later match overwrites an earlier one, even with null when the form holds
                    // no value for that control.
                    email = val == null ? null : val.getTextValue();
                }
            }
        }
        return email;
    }
}
