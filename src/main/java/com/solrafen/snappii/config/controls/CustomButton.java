/*
 * A SnappiiButton carrying one flag, false by default and changed only through its setter, which
 * isAvailableForSubscribersOnly returns unchanged.
 */
package com.solrafen.snappii.config.controls;

public class CustomButton extends SnappiiButton implements AvailableForSubscribers {
	private boolean availableForSubscribers = false;

	public CustomButton() {
		super();
	}

	public CustomButton(SnappiiButton original) {
		super(original);
	}

	public void setAvailableForSubscribersOnly(boolean availableForSubscribersOnly) {
		availableForSubscribers = availableForSubscribersOnly;

	}

	@Override
	public boolean isAvailableForSubscribersOnly() {
		return availableForSubscribers;
	}

}
