/*
 * Map view that hands each touch event to ViewUtils.processInnerScroll before the normal
 * interception logic decides whether to intercept it; every constructor just forwards to MapView.
 */
package com.solrafen.snappii.ui.view.advanced.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.solrafen.snappii.utils.ViewUtils;

public class SMapView extends MapView {

	public SMapView(Context context) {
		super(context);
	}

	public SMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SMapView(Context context, GoogleMapOptions options) {
		super(context, options);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Runs before the superclass call and does not change the returned decision.
		ViewUtils.processInnerScroll(this, ev);
		return super.onInterceptTouchEvent(ev);
	}
}
