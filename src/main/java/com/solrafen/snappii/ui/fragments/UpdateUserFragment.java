/*
 * Shows a dialog for editing the signed-in user's name, email and password, and sends the change
 * to the server. onCreate creates a NewSnappiiRequestor, which onDestroy releases. onCreateView
 * fills the name and email fields from the application's user info and wires the save button. On
 * save, the inputs are checked locally, then getUpdateUser is sent with a LoginResponseHandler. On
 * success its listener closes the dialog, shows a toast and passes the new login info to the
 * optional LoginListener. On error it unlocks the form again.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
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
import com.solrafen.snappii.ui.BasicLoginResponseHandler;
import com.solrafen.snappii.ui.LoginResponseHandler;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.Utils;

import timber.log.Timber;

public class UpdateUserFragment extends DialogFragment {
	Config config = null;
	Button btnSave = null;
	EditText txtEmail;
	EditText txtUserName;
	private NewSnappiiRequestor requestor;
	private LoginListener loginListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestor = new NewSnappiiRequestor();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final View mainView = inflater.inflate(R.layout.update_user, container,
				false);

		final Dialog dialog = getDialog();

		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// A failure while wiring the form is only logged, and the partly set up view is still
		// returned.
		try {

			config = SnappiiApplication.getConfig();

			btnSave = (Button) mainView.findViewById(R.id.btn_save);
			btnSave.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					Utils.hideKeyboard(v.getContext(), v);
					// The button and cancelling are locked while the request is pending, so the
					// update cannot be sent twice. Both a validation failure and onError unlock
					// them again.
					v.setEnabled(false);
					setCancelable(false);

					String password = ((TextView) mainView
							.findViewById(R.id.txt_signup_password)).getText()
							.toString();
					String verifyPassword = ((TextView) mainView
							.findViewById(R.id.txt_signup_verify_password))
							.getText().toString();
					// The current password is not part of local validation and is only passed on
					// to the server.
					String oldPassword = ((TextView) mainView
							.findViewById(R.id.txt_current_password)).getText()
							.toString();

					String email = ((TextView) mainView
							.findViewById(R.id.txt_signup_email)).getText()
							.toString();
					String user_name = ((TextView) mainView
							.findViewById(R.id.txt_signup_username)).getText()
							.toString();

					String errorMsg = LoginUtils.validateUserCredentials(email,
							user_name, password, verifyPassword);
					// An empty message means validation passed. Otherwise the message is shown and
					// the form is unlocked for another try.
					if (!errorMsg.isEmpty()) {
						Toast.makeText(getActivity(), errorMsg,
								Toast.LENGTH_LONG).show();
						v.setEnabled(true);
						setCancelable(true);
						return;
					}

					// The handler gets the new email and password along with the success and error
					// callbacks below.
					LoginResponseHandler loginResponseHandler = new LoginResponseHandler(
							getActivity(), email, password,
							new BasicLoginResponseHandler.LoginResponseListener() {
								@Override
								public void onLogin(UserLoginInfo loginInfo) {
									dismiss();
									Toast.makeText(
											getActivity(),
											Utils.getLocalString("updateLoginSuccessMessage", "Your profile was updated successfully."),
											Toast.LENGTH_LONG).show();
									if (loginListener != null){
										loginListener.onLogin(loginInfo);
									}
								}

								@Override
								public void onError() {
									v.setEnabled(true);
									setCancelable(true);
								}
							});

					try {
						// Sends the update for the user id held by the application, and the
						// handler's async handler routes the reply to the callbacks above.
						requestor.getUpdateUser(SnappiiApplication
								.getInstance().getUserInfo().getId(), email,
								user_name, password, oldPassword,
								loginResponseHandler.getAsyncHandler());
					} catch (Exception e) {
						Timber.e(e);
					}
				}
			});

			txtUserName = (EditText) mainView.findViewById(R.id.txt_signup_username);
			// Prefilled from the current user info so the user edits the existing values.
			txtUserName.setText(SnappiiApplication.getInstance().getUserInfo()
					.getName());

			txtEmail = (EditText) mainView.findViewById(R.id.txt_signup_email);
			txtEmail.setText(SnappiiApplication.getInstance().getUserInfo()
					.getEmail());

			localize(mainView);

		} catch (Exception ex) {
			Timber.e(ex, "On update user form");
		}

		return mainView;
	}

	/**
	 * Labels are set by generic view ids, with textView4 holding the old-password label and
	 * textView5 the verify label, so each id must stay paired with its key.
	 */
	private void localize(View v) {
		((TextView)v.findViewById(R.id.textView1)).setText(Utils.getLocalString("userNamePlaceholder"));
		((TextView)v.findViewById(R.id.textView2)).setText(Utils.getLocalString("emailAddressPlaceholder"));
		((TextView)v.findViewById(R.id.textView3)).setText(Utils.getLocalString("newPasswordPlaceholder"));
		((TextView)v.findViewById(R.id.textView5)).setText(Utils.getLocalString("newPasswordVerifyPlaceholder"));
		((TextView)v.findViewById(R.id.textView4)).setText(Utils.getLocalString("oldpasswordPlaceholder"));

		// Relies on btnSave being assigned in onCreateView before localize is called.
		btnSave.setText(Utils.getLocalString("saveButton"));
	}

	public void setLoginListener(LoginListener loginListener) {
		this.loginListener = loginListener;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the requestor created in onCreate.
		requestor.destroy();
	}
}
