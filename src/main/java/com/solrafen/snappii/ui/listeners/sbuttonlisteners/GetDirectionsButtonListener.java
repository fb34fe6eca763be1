/*
 * Opens a maps directions link from the device's current position to a destination taken from the
 * form's datasource item. When either end is unknown, it shows a warning toast instead.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.GetDirectionsButton;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.utils.StringUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.SValue;

import java.text.DecimalFormat;

public class GetDirectionsButtonListener implements Executor {

	Context context;
	GetDirectionsButton button;
	SFormValue formValue;

	public GetDirectionsButtonListener(Context context, SFormValue formValue, GetDirectionsButton button) {
		this.context = context;
		this.button = button;
		this.formValue = formValue;
	}

	@Override
	public void execute() {
		// Coordinates are written with up to six decimals and no trailing zeros; for example, 40.5
		// stays "40.5".
		DecimalFormat format = StringUtils.createFormatWithDecimalSeparator("###.######");
		Location location = SnappiiApplication.getInstance().getLocation();

		String src = "";
		String dest = null;

		// An empty location leaves src as "", which later blocks the link.
		if (!Utils.isLocationEmpty(location)) {
			src = format.format(location.getLatitude()) + "," + format.format(location.getLongitude());
		}
		SValue value = DataSourceUtils.getValueFromDSByFiledId(formValue.getDatasourceItem(), button.getLocationFieldId().getId());
		// A location value becomes "lat,lng". Any other value is used as an address with
		// whitespace runs turned into '+', so "12  Main St" becomes "12+Main+St".
		if (value instanceof SLocationValue && !value.isEmpty()) {
			dest = format.format(((SLocationValue) value).getLatitude()) + "," + format.format(((SLocationValue) value)
					.getLongitude());
		} else if (value != null) {
			dest = value.getTextValue().replaceAll("\\s+", "+");
		}

		// Both ends must be non-empty. A null or empty destination also falls through to the
		// warning.
		if (org.apache.commons.lang3.StringUtils.isNotEmpty(src) && org.apache.commons.lang3.StringUtils.isNotEmpty(dest)) {

			String uri = String.format("http://maps.google.com/maps?saddr=%s&daddr=%s", src, dest);
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			context.startActivity(intent);
		} else {
			Toast.makeText(context, Utils.getLocalString("locationCorrupted", "Location corrupted or wrong, please verify"), Toast.LENGTH_LONG).show();
		}

	}

}
