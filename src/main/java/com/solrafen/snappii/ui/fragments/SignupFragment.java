/*
 * Collects an email, user name, password and, for some member types, a member ID, checks them
 * locally and sends a signup request through a requestor that is created in onCreate and released
 * in onDestroy. Pressing the signup button builds a login response handler whose callbacks either
 * dismiss the dialog, show a success toast and pass the login info to the listener set through
 * setListener, or re-enable the button after an error. Two checkable rows flip their state on each
 * tap, and the location row decides whether the current location is sent with the request.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Toast;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.BasicLoginResponseHandler;
import com.solrafen.snappii.ui.LoginResponseHandler;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class SignupFragment extends DialogFragment {

    /**
     * Read from the application in onCreateView; only its member type is consulted here.
     */
    Config config;
	private NewSnappiiRequestor requestor;
    private LoginListener listener;
	private View view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created once per fragment instance and destroyed in onDestroy, so no request may be made
		// through it after that.
		requestor = new NewSnappiiRequestor();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view = inflater.inflate(R.layout.signup_layout, container, false);
        // Removes the dialog's title bar; window features have to be requested before the dialog
        // content is shown, which is why this happens while the view is being created.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        try {
            config = SnappiiApplication.getConfig();
            final Button btnSignup = (Button) view.findViewById(R.id.btn_signup);
			// Shared by both checkable rows: each tap inverts the row's current checked state, so
			// two taps return it to where it started.
			View.OnClickListener checkboxClick = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					CheckedTextView btn = (CheckedTextView) v;
					btn.setChecked( !(btn).isChecked() );
				}
			};
			CheckedTextView btn = (CheckedTextView) view.findViewById(R.id.checkBox_receive_emails);
			btn.setOnClickListener( checkboxClick );
			btn = (CheckedTextView) view.findViewById(R.id.checkBox_use_location);
			btn.setOnClickListener( checkboxClick );
            config = SnappiiApplication.getConfig();
            // The member ID field and its label appear only for the "ownerAssigned" member type;
            // the null check comes first, so a config with no member type leaves them hidden.
            if ( config.getMemberType() != null && config.getMemberType().equals("ownerAssigned")) {
                view.findViewById(R.id.textView5).setVisibility(View.VISIBLE);
                view.findViewById(R.id.txt_member_id).setVisibility(View.VISIBLE);
            }

			btnSignup.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View view) {

                    Context context = view.getContext();
                    Utils.hideKeyboard(context, view);
                    // The button stays disabled from this point, which blocks repeated taps. A
                    // validation failure or an error callback re-enables it, and a successful
                    // signup dismisses the dialog instead.
                    view.setEnabled(false);
					try {
						// Uses the fragment's root view, because the parameter named view in this
						// listener is the clicked button.
						EditText txtEmail = (EditText) SignupFragment.this.view.findViewById(R.id.txt_signup_email);
						EditText txtPassword = (EditText) SignupFragment.this.view.findViewById(R.id.txt_signup_password);
						EditText txtUserName = (EditText) SignupFragment.this.view.findViewById(R.id.txt_signup_username);
                        EditText txtMemberId = (EditText) SignupFragment.this.view.findViewById(R.id.txt_member_id);
                        CheckedTextView useLocation = (CheckedTextView) SignupFragment.this.view.findViewById(R.id.checkBox_use_location);

                        String passwordText = txtPassword.getText().toString();
						String userNameText = txtUserName.getText().toString();
                        String emailText = txtEmail.getText().toString();

                        // An empty result means the input passed; any other text is shown to the
                        // user exactly as returned.
                        String errorMessage = LoginUtils.validateUserCredentials(emailText, userNameText, passwordText);
                        if (!errorMessage.isEmpty()) {
                            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                            view.setEnabled(true);
                            return;
                        }
						LoginResponseHandler handler =
								new LoginResponseHandler(getActivity(), userNameText, passwordText,
                                        new BasicLoginResponseHandler.LoginResponseListener() {
                                            @Override
                                            public void onLogin(UserLoginInfo userLoginInfo) {
                                                // The response can arrive after the fragment has
                                                // left its activity, so the activity is checked
                                                // before the toast is shown.
                                                dismiss();

                                                if(getActivity()!=null){
                                                    Toast.makeText(getActivity(), Utils.getLocalString("signupSuccessMessage",
                                                            "You have successfully registered"), Toast.LENGTH_LONG).show();
                                                }
                                                if ( listener != null ) {
                                                    listener.onLogin(userLoginInfo);
                                                }
                                            }

                                            @Override
                                            public void onError() {
                                                // Lets the user correct the input and try again.
                                                view.setEnabled(true);
                                            }
                                        });

                        String appId = SnappiiApplication.getConfig().getAppId();

                        // Arguments are positional, with null for every field this form does not
                        // collect. An empty member ID field is sent as null rather than as an
                        // empty string, and the location is sent only when the use-location row is
                        // checked.
                        requestor.signupUser(
                                emailText,
                                passwordText,
                                userNameText,
                                appId,
                                null,
                                null,
                                null,
                                null,
                                StringUtils.isEmpty(txtMemberId.getText())?null:txtMemberId.getText().toString(),
                                null,
                                null,
                                useLocation.isChecked() ? SnappiiApplication.getInstance().getLocation() : null,
                                handler.getAsyncHandler());

					} catch (Exception e) {
						Timber.e( e, "On signup");
					}
				}
			});
            // Replaces the label and button texts with localized strings looked up by key.
            localize(this.view);
		} catch (Exception e) {
			Timber.e( e, "Signup activity");
		}
		return view;
	}

    /**
     * May stay null; the success callback checks it, so a listener set before the response arrives
     * still receives the login info.
     */
    public void setListener( LoginListener listener ){
        this.listener = listener;
    }

	private void localize(View view) {
		ViewUtils.localizeView( view, R.id.textView1, "userNamePlaceholder" );
		ViewUtils.localizeView( view, R.id.textView2, "sortEmailAddressHeader" );
		ViewUtils.localizeView( view, R.id.textView3, "passwordPlaceholder" );
		ViewUtils.localizeView( view, R.id.btn_signup, "signupButton" );
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Releases the requestor created in onCreate.
		requestor.destroy();
	}
}
