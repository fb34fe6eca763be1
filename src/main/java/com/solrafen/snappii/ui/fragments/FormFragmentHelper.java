/*
 * Prepares a FormView from the fragment's argument Bundle. It takes the form manager's current
 * value, or a fresh one keyed by "controlId", looks up its control in the Config, and may set the
 * value's mode. It then sets the view's type and parent control id. A fresh start builds behaviour
 * flags from the navigation arguments, while a restore only loads the saved state; both paths call
 * setValue last.
 */
package com.solrafen.snappii.ui.fragments;

import android.os.Bundle;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.navigation.Direction;
import com.solrafen.snappii.navigation.NavigationAction;
import com.solrafen.snappii.ui.view.form.FormBehaviourConfig;
import com.solrafen.snappii.ui.view.form.FormResult;
import com.solrafen.snappii.ui.view.form.FormValueDatabaseInteractor;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.values.SFormValue;

import java.io.Serializable;

class FormFragmentHelper {
	private final Bundle arguments;

	FormFragmentHelper(Bundle arguments) {
		this.arguments = arguments;
	}

	/**
	 * getFormBehaviourConfig reads the mode that applyFormMode may have just set, so initFormView
	 * must run before it.
	 */
	void initNewState(FormView formView, Config config) {

		final SFormValue formValue = initFormView(formView, config);
		final FormBehaviourConfig cfg = getFormBehaviourConfig(formValue.getMode());

		FormView.State state = getState();
		if (state != null) {
			formView.loadState(state);
		}

		formView.setBehaviourConfig(cfg);
		formView.performBehaviour();
		formView.setValue(formValue);
	}

	/**
	 * No behaviour config is built or performed here, so loading, default calculation and result
	 * processing are not set up on restore.
	 */
	void restoreState(FormView formView, Config config, Serializable state) {
		final SFormValue formValue = initFormView(formView, config);
		formView.loadState(state);
		formView.setValue(formValue);
	}

	private SFormValue initFormView(FormView formView, Config config) {
		final SFormValue value = SnappiiApplication.getFormManager().getCurrentValue();
		SFormValue formValue = value;
		// With no current value in the form manager, a new value is created from the "controlId"
		// argument.
		if (formValue == null) {
			final String controlId = arguments.getString("controlId");
			formValue = new SFormValue(controlId);
		}

		final Control control = config.getControlById(formValue.getControlId());
		final NavigationAction actionTo = (NavigationAction) arguments.get("action_to");
		applyFormMode(formValue, control, actionTo);
		formView.initView(control, new FormValueDatabaseInteractor(formView.getContext().getApplicationContext()));
		formView.setType(getFormType());
		String parentControlId = getParentControlId();
		if (parentControlId != null) {
			formView.setParentControlId(parentControlId);
		}
		return formValue;
	}

	private FormView.State getState() {
		return (FormView.State) arguments.getSerializable("mainSaveState");
	}

	private void applyFormMode(SFormValue formValue, Control control, NavigationAction actionTo) {

		// Only UniversalForm controls not opened through ADVANCED_CONTROL_ADD_OR_EDIT get their
		// mode rewritten; otherwise the value keeps its existing mode. Example: a data source
		// action submitting UPDATE gives mode 2, and no data source action gives 0.
		if (actionTo != NavigationAction.ADVANCED_CONTROL_ADD_OR_EDIT && control instanceof UniversalForm) {
			final UniversalForm universalForm = (UniversalForm) control;

			// mode: 0 none, 1 add, 2 edit
			int mode = 0;
			FormAction dataSourceAction = universalForm.getDataSourceAction();
			if (dataSourceAction != null) {
				switch (dataSourceAction.getSubmissionType()) {
					case ADD:
						mode = 1;
						break;
					case UPDATE:
						mode = 2;
						break;
				}
			}

			formValue.setMode(mode);
		}
	}

	/**
	 * Maps the target action to a view type: add-or-edit is 1, detail view is 2, and null or any
	 * other action is 0.
	 */
	private int getFormType() {
		final NavigationAction actionTo = (NavigationAction) arguments.get("action_to");
		if (actionTo != null) {
			switch (actionTo) {
				case ADVANCED_CONTROL_ADD_OR_EDIT:
					return 1;
				case ADVANCED_CONTROL_ENTER_DETAIL_VIEW:
					return 2;
			}
		}
		return 0;
	}

	/**
	 * Yields null when "start_arguments" is absent, null, or lacks "parentControlId".
	 */
	private String getParentControlId() {
		String parentControlId = null;
		if (arguments.containsKey("start_arguments")) {
			Bundle startArguments = arguments.getBundle("start_arguments");
			if (startArguments != null && startArguments.containsKey("parentControlId")) {
				parentControlId = startArguments.getString("parentControlId");
			}
		}
		return parentControlId;
	}

	private FormBehaviourConfig getFormBehaviourConfig(int mode) {
		final FormBehaviourConfig cfg = new FormBehaviourConfig();

		final NavigationAction actionFrom = (NavigationAction) arguments.get("action_from");
		final NavigationAction actionTo = (NavigationAction) arguments.get("action_to");
		final Direction direction = (Direction) arguments.getSerializable("navigationDirection");

		// Manual controls refresh when navigating backward or when arriving from DEFAULT or a
		// detail view.
		cfg.needRefreshManualControls = direction == Direction.BACKWARD
				|| actionFrom == NavigationAction.DEFAULT
				|| actionFrom == NavigationAction.ADVANCED_CONTROL_ENTER_DETAIL_VIEW;

		// Example: backward navigation from NAVIGATION_BUTTON_CLICK still loads, backward from
		// DEFAULT does not, and a FROM_EXTERNAL_APP target never loads.
		cfg.needLoad = (direction != Direction.BACKWARD
				|| actionFrom == NavigationAction.NAVIGATION_BUTTON_CLICK)
				&& actionTo != NavigationAction.FROM_EXTERNAL_APP;

		// Default values are skipped only when add-or-edit opens a value in edit mode 2.
		cfg.needCalcDefault = (actionTo != NavigationAction.ADVANCED_CONTROL_ADD_OR_EDIT
				|| mode != 2);

		cfg.needSaveInitialState = actionTo == NavigationAction.ENTER_TABLE_EDIT_FORM;

		// A returned result is handed to the config together with the returned start arguments'
		// table id, position and parent control id.
		if (arguments.containsKey("formResult")) {
			final SFormValue formResultValue = (SFormValue) arguments.getSerializable("formResult");
			final Bundle startArguments = arguments.getBundle("returned_start_arguments");
			FormResult formResult = new FormResult(formResultValue, actionFrom);
			if (startArguments != null) {
				if (startArguments.containsKey("table_id")) {
					formResult.tableId = startArguments.getString("table_id");
				}
				if (startArguments.containsKey("position")) {
					formResult.position = startArguments.getInt("position");
				} else {
					// A returned bundle without "position" marks it as -1; with no returned bundle
					// at all, none of these fields are set here.
					formResult.position = -1;
				}
				if (startArguments.containsKey("parentControlId")) {
					formResult.parentControlId = startArguments.getString("parentControlId");
				}
			}
			cfg.needProcessResult(formResult);
		}
		return cfg;
	}
}
