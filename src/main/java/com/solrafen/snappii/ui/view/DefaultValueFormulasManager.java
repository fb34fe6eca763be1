/*
 * Builds default-value calculations for form controls whose default is given as a formula, reusing
 * the base manager's calculation machinery. Each eligible control yields at most one Calculation
 * with goal DEFAULT_VALUE. A static helper picks out the controls that have no supplied value yet.
 */
package com.solrafen.snappii.ui.view;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.Formula;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.interfaces.HasDefaultValueByFormula;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Computes controls' default values from their default value formulas.
 */
public class DefaultValueFormulasManager extends ControlValueFormulasManager {

	public DefaultValueFormulasManager(final List<Control> controls, SFormValue params) {
		super(controls, params);
	}

	public DefaultValueFormulasManager(DefaultValueFormulasManager src) {
		super(src);
	}

	@Override
	protected List<? extends FormulasManagerBase.Calculation> getCalculationsFor(final Control control) {
		// Controls without formula support, or with an empty default, yield null rather than an
		// empty list.
		if (!(control instanceof HasDefaultValueByFormula)) {
			return null;
		}
		HasDefaultValueByFormula targetControl = (HasDefaultValueByFormula) control;
		String patternId = control.getControlId();
		String default_value = targetControl.getDefaultValue();

		if (StringUtils.isEmpty(default_value)) {
			return null;
		}

		List<Calculation> elements = new ArrayList<Calculation>();

		Calculation calculation = new Calculation();
		Formula formula = new Formula(default_value);
		calculation.setControlId(patternId);
		calculation.setFormula(formula);
		calculation.setGoal(CalculationGoal.DEFAULT_VALUE);
		// fillDependencies is overridden below to do nothing, so no dependencies are gathered
		// here. The calculation is kept only if its dependency list is empty; otherwise an empty
		// list is returned.
		fillDependencies(calculation);

		if (calculation.getDependsOn().isEmpty()) {
			elements.add(calculation);
		}
		return elements;
	}

	/**
	 * Returns a new list without every control that shares a control id with at least one value;
	 * for controls A, B, C and values for B, the result is A, C. Removal happens on the copy, so
	 * iterating controls stays valid.
	 */
	public static List<Control> getControlsWithoutValues(Collection<Control> controls, List<SValue> values) {
		final List<Control> copyControls = new ArrayList<Control>(controls);
		for (final Control control : controls) {
			Collection<SValue> replacingControls = Collections2.filter(values, new Predicate<SValue>() {
				@Override
				public boolean apply(SValue input) {
					return input.getControlId().equals(control.getControlId());
				}

			});
			if (! replacingControls.isEmpty()) {
				copyControls.remove(control);
			}
		}
		return copyControls;
	}

	@Override
	protected boolean isServerFilteredControl(Control control) {
		// MultipleChoiceList controls are never treated as server-filtered here, whatever the base
		// class returns.
		return super.isServerFilteredControl(control) && ! (control instanceof MultipleChoiceList);
	}

	@Override
	protected DataType getCalculatedFieldType(Control control, String fieldName) {
		// MultipleChoiceList fields are always computed as TEXT.
		if (control instanceof MultipleChoiceList) {
			return DataType.TEXT;
		} else {
			return super.getCalculatedFieldType(control, fieldName);
		}
	}

	@Override
	protected void fillDependencies(Calculation calculation) {}

}
