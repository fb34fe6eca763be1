/*
 * Reports a list of submit action results to the user after a form is sent. handle walks the
 * results once, collecting error texts and extra messages: login or sign-up results are parsed and
 * may log the user in, failed actions add their text or a default, and successful server requests
 * add or open their response. Any error produces one alert with all errors joined by newlines and
 * fires onError, with no success message. Otherwise the success message, when showMessages is set,
 * goes first, and all messages are shown in one alert before onHandled. getEventBusMessage handles
 * results that arrive without the user present.
 */
package com.solrafen.snappii.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.SyncCallResult;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.submit.actionResult.LoginSignupActionResult;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Tells the user how a form submission went (the form's success message, the errors of the actions, a server
 * request's response) and logs in the user a login or sign-up action returned.
 */
public class FormSubmitResultsHandler {
    private final Context context;
    private final boolean showMessages;
    private final String successfulSubmitMessage;
    /**
     * Optional; without it, handle still shows alerts but reports nothing back.
     */
    private HandleListener handleListener;

    public FormSubmitResultsHandler(Context context, boolean showMessages, String successfulSubmitMessage) {
        this.context = context;
        this.showMessages = showMessages;
        this.successfulSubmitMessage = successfulSubmitMessage;
    }

    public void setHandleListener(HandleListener handleListener) {
        this.handleListener = handleListener;
    }

    /**
     * The message to post when the results were got without the user (offline submission): a login or sign-up that
     * succeeded changes the user of the app.
     */
    public static Object getEventBusMessage(List<ActionResult> results) {
        // Returns on the first successful login or sign-up result and reads the application's
        // current user, rather than parsing that result.
        for (ActionResult result : results) {
            if (result instanceof LoginSignupActionResult && result.isSuccess()) {
                UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
                SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
                // A full application refresh is returned instead of a user change when the app
                // module asks for one; without an app module only UserInfoChanged is returned.
                if (appModule != null && appModule.shouldReloadAfterLoginChange(userInfo)) {
                    return new BusMessages.RefreshApplication();
                }
                return new BusMessages.UserInfoChanged(userInfo);
            }
        }
        // null means there is nothing to post, for example for an empty list or when no login or
        // sign-up succeeded.
        return null;
    }

    public void handle(List<ActionResult> results) {
        List<String> errors = new ArrayList<>();
        List<String> messages = new ArrayList<>();
        try {
            for (ActionResult result : results) {
                // null entries are skipped rather than counted as errors.
                if (result == null) {
                    continue;
                }
                // Login results are checked first, whatever their success flag, because their
                // failure text comes from the parsed response rather than from getResult.
                if (result instanceof LoginSignupActionResult) {
                    handleLoginResult((LoginSignupActionResult) result, messages, errors);
                } else if (!result.isSuccess()) {
                    errors.add(StringUtils.isNotBlank(result.getResult())
                            ? result.getResult() : Utils.getLocalString("formSubmissionErrorMessage", "The form was not submitted"));
                } else if ("serverRequest".equals(result.getActionType())) {
                    handleServerResponse(result, messages);
                }
            }
        } catch (Exception e) {
            // An exception from any result, for example while parsing a login response, abandons
            // the whole batch: nothing collected is shown and the listener gets onError.
            Timber.e(e, "On handling submit results");
            fireError(e);
            return;
        }

        // With two failed actions whose texts are A and B, the alert reads "A\nB" and onError gets
        // an exception with that same text; any messages are dropped.
        if (!errors.isEmpty()) {
            String error = StringUtils.join(errors, "\n");
            Utils.showAlertMessage(error, context);
            fireError(new Exception(error));
            return;
        }
        if (showMessages) {
            // The success message is inserted at index 0, ahead of any login or server messages.
            messages.add(0, StringUtils.isNotBlank(successfulSubmitMessage)
                    ? successfulSubmitMessage : Utils.getLocalString("formSubmissionSuccessMessage", "Your form was submitted successfully."));
        }
        // With showMessages false and no extra messages, no alert is shown at all, but onHandled
        // still fires.
        if (!messages.isEmpty()) {
            Utils.showAlertMessage(StringUtils.join(messages, "\n"), context);
        }
        if (handleListener != null) {
            handleListener.onHandled();
        }
    }

    private void handleLoginResult(LoginSignupActionResult result, List<String> messages, List<String> errors) {
        // The raw response, if any, is parsed even for a failed action, so that its error message
        // can be shown.
        String response = SyncCallResult.getStringResult(result.getCallResult());
        UserLoginInfo userInfo = response != null ? UserLoginInfo.parseFromString(response) : null;
        // The action fails when its flag is false or nothing could be parsed; the error text is
        // taken first from the parsed info, then from the call result's errorMessage, then from
        // the localised default.
        if (!result.isSuccess() || userInfo == null) {
            String error = userInfo != null ? userInfo.getErrorMessage() : null;
            if (StringUtils.isBlank(error) && result.getCallResult() != null) {
                error = result.getCallResult().errorMessage;
            }
            errors.add(StringUtils.isNotBlank(error) ? error : Utils.getLocalString("loginErrorMessage", "Login failed"));
        } else if (!userInfo.isActivated()) {
            messages.add(Utils.getLocalString("accountNotActivatedMessage",
                    "Your account is not activated yet. Please confirm your e-mail address."));
        } else {
            // Logs the user in with the parsed info, and also shows the action's result text when
            // it is not blank.
            LoginUtils.loginUser(userInfo, null);
            if (StringUtils.isNotBlank(result.getResult())) {
                messages.add(result.getResult());
            }
        }
    }

    // A server request's response is shown the way its action says: as a page to open, as html or as text
    private void handleServerResponse(ActionResult result, List<String> messages) {
        String response = result.getResult();
        String responseType = result.getResponseType();
        // A blank response shows nothing whatever its type, and so does any type other than url,
        // html or message (compared ignoring case), including null.
        if (StringUtils.isBlank(response)) {
            return;
        }
        if ("url".equalsIgnoreCase(responseType)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(response.trim()));
            // The trimmed response is opened with ACTION_VIEW only if some activity can handle it;
            // otherwise it is dropped without a message.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            }
        } else if ("html".equalsIgnoreCase(responseType)) {
            // HTML responses are reduced to plain text, because the alert shows one joined string.
            messages.add(Html.fromHtml(response).toString());
        } else if ("message".equalsIgnoreCase(responseType)) {
            messages.add(response);
        }
    }

    private void fireError(Exception e) {
        if (handleListener != null) {
            handleListener.onError(e);
        }
    }

    public interface HandleListener {
        void onHandled();

        void onError(Exception e);
    }
}
