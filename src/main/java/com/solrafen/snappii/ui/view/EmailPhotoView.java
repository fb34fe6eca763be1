/*
 * Turns a photo picked or taken for this button's control into an email send chooser. An activity
 * result is handled only when it carries this view's control id, and a photo is sent only on
 * RESULT_OK. The result bundle's "activityResultType" chooses where the image Uri comes from: a
 * saved file path or the returned intent's data. Any exception along the way is logged and
 * swallowed.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.solrafen.snappii.config.controls.EmailPhotoButton;
import com.solrafen.snappii.values.SImageValue;

import java.io.File;

import timber.log.Timber;

public class EmailPhotoView extends SCustomButtonView<SImageValue, EmailPhotoButton> implements WaitActivityResult {

	public EmailPhotoView(Context context, EmailPhotoButton control) {
		super(context, control);
	}

	@Override
	public boolean onActivityResult(SBundle sBundle) {
		// Results for other control ids return false; for its own id it returns true even when
		// cancelled, sending nothing.
		if (! getControlId().equals(sBundle.getControlId())) {
			return false;
		}

		if (sBundle.getResultCode() == Activity.RESULT_OK) {
			sendPhoto(sBundle);
		}

		return true;
	}

	private void sendPhoto(SBundle response) {
		try {
			Bundle bundle = response.getBundle();
			Uri selectedImage = null;
			String option = bundle.getString("activityResultType");
			if ("takePhotoOption".equals(option)) {
				// The "output" string is parsed as a Uri, cut down to its path, and rebuilt as a
				// file Uri.
				selectedImage = Uri.fromFile(new File(Uri.parse(bundle.getString("output")).getPath()));
			} else if ("chooseLibraryOption".equals(option)) {
				selectedImage = response.getData().getData();
			}

			// An unrecognised option leaves this null, so no email is offered.
			if (selectedImage != null) {
				EmailPhotoButton control = getControl();

				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

				emailIntent.putExtra(Intent.EXTRA_SUBJECT, control.getSubject());
				// EXTRA_EMAIL takes an array of addresses, so the single address is wrapped.
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { control.getEmailAddress() });
				emailIntent.putExtra(Intent.EXTRA_TEXT, "Photo from Android device");
				emailIntent.putExtra(Intent.EXTRA_STREAM, selectedImage);
				emailIntent.setType("image/jpeg");

				((Activity) getContext()).startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			}
		} catch (Exception e) {
			// Failures such as a null result intent or a context that is not an Activity end here
			// with only a log entry.
			Timber.e(e);
		}
	}

}
