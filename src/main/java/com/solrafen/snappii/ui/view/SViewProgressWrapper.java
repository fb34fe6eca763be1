/*
 * Wraps an SView in a FrameLayout with a centred, indeterminate spinner stacked on top, so the
 * control can be swapped for the spinner while loading. Most SView calls pass straight to the
 * wrapped view. While loading, visibility requests are saved in isVisibleStateInLoading and
 * applied to the spinner. When loading ends, the saved state goes back to the wrapped view. Clicks
 * on the wrapped view reach the SButtonListener with the wrapper itself as the source.
 */
package com.solrafen.snappii.ui.view;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.HasLinkedLabel;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.values.SValue;

public class SViewProgressWrapper<VALUE extends SValue, VIEW extends View & SView<VALUE>, CONTROL extends Control> extends FrameLayout
		implements View.OnClickListener, HasLinkedLabel, SClickable, SView<VALUE> {

	private boolean isLoading = false;
	private VIEW view;
	private CONTROL control;
	private ProgressBar progressBar;
	private SButtonListener sButtonClickListener;
	/**
	 * The visibility the control should have, saved while loading. It is only read while isLoading
	 * is true or at the moment loading ends.
	 */
	private boolean isVisibleStateInLoading;


	public SViewProgressWrapper(VIEW view, CONTROL control) {
		super(view.getContext());
		this.view = view;
		this.control = control;
		init();
	}

	protected void init() {
		// The wrapper listens for clicks on the wrapped view so that onClick can forward them.
		view.setOnClickListener(this);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		view.setLayoutParams(params);
		addView(view);

		progressBar = new ProgressBar(getContext());
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		progressBar.setLayoutParams(params);
		// Only showLoadingIndicator makes the spinner visible.
		progressBar.setVisibility(View.GONE);
		progressBar.setIndeterminate(true);
		addView(progressBar);
	}

	@Override
	public SnappiiFrame getFrame() {
		return view.getFrame();
	}

	@Override
	public void setFrame(SnappiiFrame frame) {
		view.setFrame(frame);
	}

	@Override
	public boolean isVisible() {
		// While loading, the wrapped view is GONE, so the saved state is reported instead.
		if (isLoading) {
			return isVisibleStateInLoading;
		}
		return view.isVisible();
	}
	@Override
	public VALUE getValue() {
		return view.getValue();
	}

	@Override
	public void setValue(VALUE value) {
		view.setValue(value);
	}

	@Override
	public String getControlId() {
		return view.getControlId();
	}

	/**
	 * The id is read from the wrapped view, so nothing is stored here.
	 */
	@Override
	public void setControlId(String controlId) {

	}

    @Override
    public boolean isViewEnabled() {
        return view.isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        view.setEnabled(enabled);
    }

    @Override
	public void setVisible(boolean visible) {
		// While loading, the wrapped view is left untouched and only the spinner follows the
		// request.
		if (isLoading) {
			isVisibleStateInLoading = visible;
			progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
		} else {
			view.setVisible(visible);
		}
	}

	/**
	 * For example, on a visible control, true stores visible, hides the view and shows the
	 * spinner. Then setVisible(false) hides the spinner, and false shows nothing. Passing the
	 * current flag again does nothing.
	 */
	public void showLoadingIndicator(boolean isLoading) {
		if (this.isLoading != isLoading) {
			boolean viewVsbl = false;
			boolean progressVsbl = false;

			if (isLoading) {
				// This must run before isLoading flips, or isVisible would return the saved state
				// instead of the view's own.
				isVisibleStateInLoading = isVisible();
				progressVsbl = isVisibleStateInLoading;
			} else {
				viewVsbl = isVisibleStateInLoading;
			}

			this.isLoading = isLoading;

			view.setVisibility(viewVsbl ? VISIBLE : GONE);
			progressBar.setVisibility(progressVsbl ? VISIBLE : GONE);
		}
	}

	@Override
	public void setSViewListener(SViewListener listener) {

	}

	@Override
	public void setSButtonClickListener(SButtonListener clickListener) {
		this.sButtonClickListener = clickListener;
	}

	@Override
	public void onClick(View view) {
		// The listener receives the wrapper, not the wrapped view that was clicked.
		if (sButtonClickListener != null) {
			sButtonClickListener.onSButtonClick(this);
		}
	}

	protected CONTROL getControl() {
		return control;
	}

	protected VIEW getWrappedView() {
		return view;
	}

	@Override
	public void setLinkedLabel(SView label) {
		// If the wrapped view does not support labels, setting is ignored and getLinkedLabel
		// returns null.
		if (view instanceof HasLinkedLabel) {
			((HasLinkedLabel) view).setLinkedLabel(label);
		}
	}

	@Override
	public SView getLinkedLabel() {
		if (view instanceof HasLinkedLabel) {
			return ((HasLinkedLabel) view).getLinkedLabel();
		}
		return null;
	}
}
