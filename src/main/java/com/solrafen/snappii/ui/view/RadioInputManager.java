/*
 * Keeps radio buttons and their group values consistent inside one form value. Each radio value
 * names a group id, and a separate value whose control id equals that group id holds the group's
 * selected text. onValueUpdated handles a new check by unchecking the group's other radios across
 * the view tree and copying the text into the group value. updateValues goes the other way,
 * deriving each radio's checked flag from its group text. updateGroupsValue derives the group text
 * from the checked radios. showRecalculated enables the group value when some radio of the group
 * is visible and enabled.
 */
package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.RadioInput;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.ui.view.form.ContainerView;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SRadioInputValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

public class RadioInputManager {

	/**
	 * Shared with the caller; it holds both the radio values and the group values, found by
	 * control id.
	 */
	private SFormValue formValue;
	
	public RadioInputManager(SFormValue formValue) {
		this.formValue = formValue;
	}
	
	/**
	 * Updates value and view on listening to radio select action
	 * on values with given group and on all views with the same group
	 * @param radioValue
	 * @param views
	 * @return {@code SValue} related to this radio input, group value
	 */
	public SValue onValueUpdated(SRadioInputValue radioValue, Collection<SView> views) {
		// Stored first, so the form keeps the latest state even when the event is an uncheck.
		formValue.addControlValue(radioValue);
		
		SValue value = formValue.getValueByControlId(radioValue.getGroupId());
		// An uncheck event, or a missing group value, leaves the other radios and the group text
		// untouched; the return is then the group value as found, possibly null.
		if (value != null && radioValue.isChecked()) {
			
			// Passes false, so every other radio of the group is unchecked and only the one with
			// this control id is skipped.
			updateRadioInputValue(views, radioValue.getGroupId(), radioValue.getControlId(), false);
			
			value.setTextValue(radioValue.getTextValue());
			// An empty text, for example, marks the whole group as empty.
			value.setEmpty(radioValue.getTextValue().isEmpty());
			
			return value;
			
		} 
		
		return value;		
	}
	
	/**
	 * Updates each value that matches give group Id, except one with
	 * passedControlId , which is checked already
	 * @param views
	 * @param groupId
	 * @param passedControlId
	 * @param isChecked
	 */
	public static void updateRadioInputValue(Collection<SView> views, String groupId, String passedControlId, boolean isChecked) {
		//Update views
		for (SView v : views) {
			// Plain radios are updated here; a ContainerView applies the same rule to its own
			// children.
			if (v instanceof SRadioInputView) {
				SRadioInputView radioView = (SRadioInputView) v;
				SRadioInputValue value = radioView.getValue();
				String valueControlId = value.getControlId();
								
				if (groupId.equals(value.getGroupId())) {
					if (!passedControlId.equals(valueControlId)) {
						//set isChecked to all values except last one (checked)
						value.setChecked(isChecked);						
						// The changed value is set back so the widget redraws.
						radioView.setValue(value);
					} 
				}
			} else if (v instanceof ContainerView) {
				((ContainerView) v).updateRadioInputValue(groupId, passedControlId, isChecked);
			}
		}		
	}
	
	public void showRecalculated(String groupId, List<SView> childViews) {
		// The enabled state is computed from the views, not from the stored values.
		boolean isGroupEnabled = isRadioGroupEnabled(groupId, childViews);
		SValue groupValue = formValue.getValueByControlId(groupId);
		if (groupValue != null) {
			groupValue.setEnabled(isGroupEnabled);
		} else {
			Timber.e("Radio group value with id = " + groupId + " not found");
		}							
	}

	public static boolean isRadioGroupEnabled(String groupId, List<SView> childViews) {
		// Scans in order and stops at the first true. A hidden or disabled radio of the group sets
		// false but the loop goes on, so hidden A followed by visible, enabled B gives true. A
		// container's answer overwrites result, and non-matching views leave it unchanged.
		boolean result = false;

		for (SView view : childViews) {

			if (view instanceof SRadioInputView) {
				SRadioInputValue radioValue = ((SRadioInputView) view)
						.getValue();
				if (groupId.equals(radioValue.getGroupId())) {
					if (view.isVisible() && view.isViewEnabled()) {
						result = true;
					} else {
						result = false;
					}
				}
			} else if (view instanceof ContainerView) {
				result = ((ContainerView) view).isRadioGroupEnabled(groupId);
			}

			if (result) {
				break;
			}
		}

		return result;
	}
	
	public List<Control> getAllRadioInputs(List<SnappiiPage> pages) {
		// Collects RadioInput controls in page order, and in control order within each page.
		List<Control> result = new ArrayList<Control>();
		
		Iterator<SnappiiPage> iterator = pages.iterator();
		while (iterator.hasNext()) {
			for (Control control : iterator.next().getControls()) {
				if (control instanceof RadioInput) {
					result.add(control);
				}
			}			
		}

		return result;
	}
	
	public void updateValues() {
		for (SValue value : formValue.getValues()) {
			if (value instanceof SRadioInputValue) {
				updateValue((SRadioInputValue) value);
			}
		}
	}
	
	public void updateValue(SRadioInputValue radioValue) {
		SValue value = formValue.getValueByControlId(radioValue.getGroupId());
		
		// A missing or empty group leaves the radio's checked flag as it is.
		if (value != null && !value.isEmpty()) {
			String groupTextValue = value.getTextValue();
			// With group text "Yes", the radio whose text is "Yes" is checked and the one with
			// "No" is unchecked.
			boolean isChecked = groupTextValue.equals(radioValue.getTextValue());
			radioValue.setChecked(isChecked);
		}
	}	
	
	public void updateGroupsValue() {
		updateGroupsValue(formValue);
	}

	/**
	 * Each checked radio writes its text into its group, so if several in one group are checked,
	 * the last one in getValues order wins.
	 */
	public static void updateGroupsValue(SFormValue formValue) {
		for (SValue value : formValue.getValues()) {
			if (value instanceof SRadioInputValue) {
				SRadioInputValue radioValue = (SRadioInputValue) value;
				
				if (radioValue.isChecked()) {
					SValue groupValue = formValue.getValueByControlId(radioValue.getGroupId());
					if (groupValue != null) {
						groupValue.setTextValue(radioValue.getTextValue());
						groupValue.setEmpty(radioValue.getTextValue().isEmpty());
					}					
				}
			}
		}
	}
}
