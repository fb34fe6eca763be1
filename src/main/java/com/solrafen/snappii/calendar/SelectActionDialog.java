/*
 * Shows a dialog with edit and delete buttons, created only through the nested Builder, which
 * copies labels and availability flags into a new dialog and then calls init to inflate the layout
 * and wire the buttons. A button is shown only when both its visible and available flags are true.
 * A click cancels the dialog and reports the choice to the listener. When the dialog is shown with
 * just one action visible, it cancels itself and reports that action at once; with none visible it
 * only cancels.
 */
package com.solrafen.snappii.calendar;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

public class SelectActionDialog
	extends AlertDialog implements DialogInterface.OnShowListener, View.OnClickListener {
	/**
	 * Must be set through addSelectActionEvent before the dialog is shown, since onClick and
	 * onShow call it without a null check.
	 */
	private CalendarListeners.OnActionSelectListener onActionSelectListener;
	private String editText;
	private String deleteText;
	private boolean isEditAvailable = true;
	private boolean isDeleteAvailable = true;
	private boolean isEditVisible = true;
	private boolean isDeleteVisible = true;

	/**
	 * Private, so instances come only from Builder.create.
	 */
	private SelectActionDialog(Context context) {
		super(context);
	}

	private void init() {
		LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.select_action_dialog, null, false);
		setView(dialogView);

		Button editButton = (Button) dialogView.findViewById(R.id.edit_action_button);
		editButton.setText(editText);
		editButton.setOnClickListener(this);
		// Visibility is fixed here, inside init, so setEditVisible or setDeleteVisible called
		// after create changes the onShow decision but not which buttons appear.
		editButton.setVisibility(getEditVisible() ? View.VISIBLE : View.GONE);

		Button deleteButton = (Button) dialogView.findViewById(R.id.delete_action_button);
		deleteButton.setText(deleteText);
		deleteButton.setOnClickListener(this);
		deleteButton.setVisibility(getDeleteVisible() ? View.VISIBLE : View.GONE);

		setOnShowListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		this.cancel();
		if (id == R.id.edit_action_button) {
			onActionSelectListener.onEditSelected();
		} else {
			onActionSelectListener.onDeleteSelected();
		}
	}

	public void addSelectActionEvent(CalendarListeners.OnActionSelectListener listener) {
		onActionSelectListener = listener;
	}

	private void setEditAvailable(boolean editAvailable) {
		isEditAvailable = editAvailable;
	}

	private void setDeleteAvailable(boolean deleteAvailable) {
		isDeleteAvailable = deleteAvailable;
	}

	public void setEditVisible(boolean editVisible) {
		isEditVisible = editVisible;
	}

	public void setDeleteVisible(boolean deleteVisible) {
		isDeleteVisible = deleteVisible;
	}

	private boolean getEditVisible() {
		return isEditVisible && isEditAvailable;
	}
	private boolean getDeleteVisible() {
		return isDeleteVisible && isDeleteAvailable;
	}

	@Override
	public void onShow(DialogInterface dialogInterface) {
		// Example: edit visible and delete hidden skips the first inner branch and takes the
		// second, cancelling and reporting edit; with both visible neither branch runs and the
		// dialog stays open.
		if (getEditVisible() || getDeleteVisible()) {
			if (!getEditVisible()) {
				dialogInterface.cancel();
				onActionSelectListener.onDeleteSelected();
			}
			if (!getDeleteVisible()) {
				dialogInterface.cancel();
				onActionSelectListener.onEditSelected();
			}
		} else {
			dialogInterface.cancel();
		}
	}

	public static class Builder extends AlertDialog.Builder {
		/**
		 * Default labels, used unless setEditText or setDeleteText is called.
		 */
		private String editText = "Edit";
		private String deleteText = "Delete";
		private boolean isEditAvailable = true;
		private boolean isDeleteAvailable = true;

		public Builder(Context context) {
			super(context);
		}

		public Builder setEditText(String editText) {
			this.editText = editText;
			return this;
		}

		public String getEditText() {
			return editText;
		}

		public Builder setDeleteText(String deleteText) {
			this.deleteText = deleteText;
			return this;
		}

		public String getDeleteText() {
			return deleteText;
		}

		public Builder setEditAvailable(boolean editAvailable) {
			isEditAvailable = editAvailable;
			return this;
		}

		public boolean getEditAvailable() {
			return isEditAvailable;
		}

		public Builder setDeleteAvailable(boolean deleteAvailable) {
			isDeleteAvailable = deleteAvailable;
			return this;
		}

		public boolean getDeleteAvailable() {
			return isDeleteAvailable;
		}

		@Override
		public SelectActionDialog create() {
			SelectActionDialog dialog = new SelectActionDialog(getContext());
			// These fields are set before init because init reads the labels and the availability
			// flags.
			dialog.editText = this.getEditText();
			dialog.deleteText = this.getDeleteText();
			dialog.setCancelable(true);
			dialog.setEditAvailable(this.getEditAvailable());
			dialog.setDeleteAvailable(this.getDeleteAvailable());
			dialog.init();
			return dialog;
		}
	}
}
