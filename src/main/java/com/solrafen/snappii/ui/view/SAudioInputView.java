/*
 * Audio recording input that shows a microphone icon while empty and a play icon once it has a
 * recording. When an activity result arrives for its control id, it moves the returned file into
 * the app media storage as "<controlId>.m4a" and stores that path as its value. A click is
 * forwarded to the button click listener.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.google.common.io.Files;
import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.config.controls.AudioInput;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.view.styled.ImageIconInputView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SAudioValue;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

public class SAudioInputView extends ImageIconInputView<SAudioValue> implements SView<SAudioValue>, WaitActivityResult {
	/**
	 * Input config, assigned by createView().
	 */
	AudioInput audioInput;

	private SAudioValue value;

	public static SAudioInputView createView(Context ctx, AudioInput inputConfig) {
		SAudioInputView iv = new SAudioInputView(ctx);
		iv.setControlId(inputConfig.getControlId());
		iv.setFrame(inputConfig.getFrame());
		iv.audioInput = inputConfig;
		iv.setRequired(inputConfig.isRequired());
		return iv;
	}

	public SAudioInputView(Context context) {
		super(context);
		init();
	}

	private void init() {
		initIconResourceId(R.drawable.ic_mic_black_48dp);
	}

	@Override
	public SAudioValue getValue() {
		// Returns null until a value is set; otherwise returns clone() of the stored value under
		// this view's control id.
		return value != null ? value.clone(getControlId()) : null;
	}

	@Override
	public void setValue(SAudioValue value) {
		// The value must not be null; after clone() re-keys it to this control, the icon switches
		// and the view listener is notified.
		this.value = value.clone(getControlId());
		setIconResourceId(this.value.isEmpty() ? R.drawable.ic_mic_black_48dp : R.drawable.ic_play_circle_outline_black_48dp);
		notifyViewListener(this.value);
	}

	@Override
	public boolean onActivityResult(final SBundle bundle) {
		String ctrlId = bundle.getControlId();
		if (getControlId().equals(ctrlId) && bundle.getResultCode() == Activity.RESULT_OK) {
			SAudioValue audioValue = new SAudioValue(getControlId());
			audioValue.setEmpty(true);
			boolean isSuccess = true;
			try {
				String path = bundle.getData().getData().getPath();
				File file = new File(path);

				File newMediaFile = InternalStorageProvider.getInstance().getAppStorage().media().newFile(getControlId() + ".m4a");
				// Guava's Files.move relocates the recorded file rather than leaving a copy at the
				// returned path.
				Files.move(file, newMediaFile);
				audioValue.setPath(newMediaFile.getAbsolutePath());
				audioValue.setEmpty(false);
			} catch (IOException e) {
				isSuccess = false;
				Timber.e(e, "on saving audio");
			}
			if(!isSuccess) {
				Toast.makeText(getContext(), Utils.getLocalString("error", "Error"), Toast.LENGTH_SHORT).show();
			} else {
				setValue(audioValue);
				notifyUserInputListener();
			}
		}

		return false;
	}

    @Override
    protected void onClickInternal(View v) {
        // Does nothing when no button click listener is set.
        if(sButtonClickListener != null) {
            sButtonClickListener.onSButtonClick(this);
        }
    }


}
