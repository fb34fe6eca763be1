/*
 * Shows an email-and-password login dialog, sends the credentials to the server through a
 * NewSnappiiRequestor and reports a successful login to an optional LoginListener. newInstance can
 * record an operation name and consumer id. When both are present, onCreateView restores them and
 * onLogin sends a CustomUserLoginCommand instead of the standard UserLoginCommand. The requestor
 * is created in onCreate, shared by the login request and the forgot-password listener, and
 * destroyed in onDestroy. A signup button, when enabled, closes this dialog and opens either
 * SignupFragment or a configured signup form, and SignupFragment receives the same LoginListener.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.commands.CustomUserLoginCommand;
import com.solrafen.snappii.network.commands.UserLoginCommand;
import com.solrafen.snappii.ui.BasicLoginResponseHandler;
import com.solrafen.snappii.ui.LoginResponseHandler;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.ForgotPasswordListener;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class LoginFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Application config read in onCreateView; when it is null, no buttons are wired.
     */
    private Config config;
    private NewSnappiiRequestor requestor;
    private LoginListener loginListener;
    private EditText txtLogin;
    private EditText txtPassword;

    // custom operation settings
    private String operationName = null;
    /**
     * Both values are set together or both stay null, because newInstance stores them only as a
     * pair; onLogin uses that to pick the login command.
     */
    private String consumerId = null;

    /**
     * Passing null for either value gives a fragment without arguments, which then logs in through
     * the standard command.
     */
    public static LoginFragment newInstance( String operationName, String consumerId ) {
        LoginFragment fragment = new LoginFragment();

        if (operationName != null && consumerId != null) {
            Bundle bundle = new Bundle();
            bundle.putString( "operationName", operationName );
            bundle.putString( "consumerId", consumerId );

            fragment.setArguments(bundle);
        }

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

        requestor = new NewSnappiiRequestor();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null){
            operationName = bundle.getString( "operationName" );
            consumerId = bundle.getString( "consumerId" );
        }


        View view = inflater.inflate(R.layout.login_layout, container, true);
        // requestFeature has to run before the window gets its content, which DialogFragment sets
        // only after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        config = SnappiiApplication.getConfig();

        // Everything that needs the config, including the login and signup click listeners, is
        // skipped when it is null; this is why onLogin and onSignup can use config without their
        // own checks.
        if (config != null) {
            // Member id fields are shown only for the "ownerAssigned" member type.
            if ( config.getMemberType() != null && config.getMemberType().equals("ownerAssigned") ) {
                view.findViewById(R.id.label_member_id).setVisibility(View.VISIBLE);
                view.findViewById(R.id.txt_member_id).setVisibility(View.VISIBLE);
            }

            txtLogin = (EditText) view.findViewById(R.id.txt_login_email);
            txtPassword = (EditText) view.findViewById(R.id.txt_login_password);

            Button btnLogin = (Button) view.findViewById(R.id.btn_login);
            btnLogin.setOnClickListener(this);

            TextView btnForgotPassword = (TextView) view.findViewById(R.id.btn_forgot_password);
            // Forgot password reads the email from the same login field and sends its request
            // through this fragment's requestor.
            btnForgotPassword.setOnClickListener(new ForgotPasswordListener(txtLogin, requestor));

            if (LoginUtils.isSignUpEnabled()) {
                TextView labelSignup = (TextView) view.findViewById(R.id.label_signup);
                labelSignup.setVisibility(View.VISIBLE);
                Button btnSignup = (Button) view.findViewById(R.id.btn_signup);
                btnSignup.setVisibility(View.VISIBLE);
                btnSignup.setOnClickListener(this);
            }
        }
        // Localization runs even when config is null, so the labels are translated in both cases.
        localize(view);
        return view;
    }

    private void localize(View view) {
        ViewUtils.localizeView( view, R.id.label_login_email, "sortEmailAddressHeader" );
        ViewUtils.localizeView( view, R.id.label_login_password, "passwordPlaceholder" );
        ViewUtils.localizeView( view, R.id.label_signup, "loginNotRegisteredText" );
        ViewUtils.localizeView( view, R.id.label_member_id, "memberIdPlaceholder" );
        ViewUtils.localizeView( view, R.id.btn_login, "loginButton" );
        ViewUtils.localizeView( view, R.id.btn_forgot_password, "loginForgotPasswordText" );
        ViewUtils.localizeView( view, R.id.btn_signup, "signUpNowButton" );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the requestor made in onCreate; no request may be sent through it after this.
        requestor.destroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window dialogWindow = dialog.getWindow();
            // Widens the dialog to full screen width, with height fitted to content; this is done
            // in onStart because the dialog window exists by then.
            dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Optional; it may be set after creation and is also handed on to SignupFragment in onSignup.
     */
    public void setLoginListener( LoginListener loginListener ){
        this.loginListener = loginListener;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_login:
                onLogin(view);
                break;
            case R.id.btn_signup:
                onSignup(view);
                break;

        }
    }

    private void onLogin(final View view) {
        // The button is disabled while a request is in flight to stop repeated taps, and it is
        // re-enabled on a validation failure or when the handler reports onError.
        view.setEnabled(false);

        Context context = view.getContext();
        Utils.hideKeyboard(context, view);

        try {
            String login = txtLogin.getText().toString();
            String password = txtPassword.getText().toString();

            // An empty message means the credentials passed validation; any other message is shown
            // to the user as is, and no request is sent.
            String errorMessage = LoginUtils.validateUserCredentials(login, password);
            if (!errorMessage.isEmpty()) {
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                view.setEnabled(true);
                return;
            }

            final LoginResponseHandler handler =
                    new LoginResponseHandler(getActivity(), login, password, new BasicLoginResponseHandler.LoginResponseListener() {

                @Override
                public void onLogin(UserLoginInfo userLoginInfo) {
                    // On success the dialog closes first, then shows the localized message and
                    // notifies the listener if one was set.
                    dismiss();

                        Toast.makeText( getActivity(),
                                Utils.getLocalString("loginSuccessMessage", "Your login is successful."), Toast.LENGTH_LONG ).show();

                        if(loginListener!=null){
                            loginListener.onLogin(userLoginInfo);
                        }
                    }

                    @Override
                    public void onError() {
                        view.setEnabled(true);

                    }
                });

            String deviceId = Utils.getDeviceId();

            // Custom login is chosen only when both values arrived through newInstance; it
            // identifies the app by its numeric database id from the config, while the standard
            // path uses the app id string.
            if (operationName != null && consumerId != null) {
                Integer appDbId = SnappiiApplication.getConfig().getAppDbId();

                CustomUserLoginCommand command =
                        new CustomUserLoginCommand.Builder( login, password )
                        .setAppDbId( appDbId.toString() )
                        .setConsumerId( consumerId )
                        .setOperation( operationName )
                        .setDeviceId( deviceId )
                        .build();

                // Both paths hand the server reply to the same LoginResponseHandler, so success
                // and error handling match.
                requestor.doCustomUserLogin( command, handler.getAsyncHandler() );
            } else {
                String appId = config.getAppId();

                UserLoginCommand command = new UserLoginCommand.Builder(appId)
                        .setDeviceId(deviceId)
                        .setEmail(login)
                        .setPassword(password)
                        .build();
                requestor.doUserLogin( command, handler.getAsyncHandler() );
            }
        } catch (Exception e) {
            // Any exception while building or sending the request is logged and not rethrown.
            Timber.e( e, "On login button click" );
        }
    }

	/**
	 * Reached only through the signup button, which is wired only when config was present. With no
	 * default signup form id, a SignupFragment dialog opens with the same login listener.
	 * Otherwise the form fragment replaces the activity's content view and goes on the back stack,
	 * so Back returns to the previous screen.
	 */
	private void onSignup(View view) {
		Context context = view.getContext();
		Utils.hideKeyboard(context, view);
		// This dialog is closed first; the transaction below comes from the same fragment manager.
		dismiss();

        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        if ( StringUtils.isBlank( config.getDefaultSignUpFormId() ) ) {
            SignupFragment fragment = new SignupFragment();
            fragment.setListener(loginListener);
            fragment.show(transaction, "dialog");
        } else {
            transaction
                    .replace(
                            android.R.id.content,
                            CustomLoginSignupFormFragment.create(
                                    config.getDefaultSignUpFormId()
                            ))
                    .setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left)
                    .addToBackStack( null )
                    .commit();
        }
	}
}
