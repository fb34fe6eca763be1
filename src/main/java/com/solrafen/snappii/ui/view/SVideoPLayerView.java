/*
 * A form control that shows a video's thumbnail, or a play icon when there is no video, and on tap
 * hands the video's path to an outside player through an ACTION_VIEW intent. createView builds it
 * from a VideoPlayer config. setValue stores a copy tagged with this view's control id and picks
 * the image, and onClickInternal later reads that stored value.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.config.controls.VideoPlayer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.styled.ImageIconInputView;
import com.solrafen.snappii.values.SVideoValue;

import timber.log.Timber;

public class SVideoPLayerView extends ImageIconInputView<SVideoValue> {

	SVideoValue value;

	public static SVideoPLayerView createView(Context context, VideoPlayer data) {
		SVideoPLayerView view = new SVideoPLayerView(context);
		view.setControlId(data.getControlId());
		view.setFrame(data.getFrame());
		// Video player controls are never required.
		view.setRequired(false);
		return view;
	}

	public SVideoPLayerView(Context context) {
		super(context);
	}

	@Override
	public SVideoValue getValue() {
		return value;
	}

	@Override
	public void setValue(SVideoValue value) {
		// After any setValue call the stored value is non-null: null becomes an empty value
		// carrying this control's id.
		if (value == null) {
			this.value = SVideoValue.createEmpty();
			this.value.setControlId(getControlId());
		} else {
			this.value = value.clone(getControlId());
		}
		if (this.value.isEmpty()) {
			hideImage();
			setIconResourceId(R.drawable.ic_play_circle_outline_black_48dp);
		} else {
			showImage(this.value.getThumbnail());
		}
	}

	@Override
	protected void onClickInternal(View view) {
		// Before the first setValue, value is null, so a tap does nothing.
		if (value == null || value.isEmpty()) {
			return;
		}
		Context context = (TabBottomAppActivity) getContext();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		try {
			intent.setDataAndType(Uri.parse(value.getPath()), "video/*");

			if (intent.resolveActivity(context.getPackageManager()) != null) {
				context.startActivity(intent);
			} else {
				Timber.e("No video players found on device");
				Toast.makeText(context, "No video players found on device", Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			// Any failure while parsing the path or starting the player ends in this short toast.
			Toast.makeText(getContext(), "Invalid video URL", Toast.LENGTH_SHORT).show();
		}
	}
}
