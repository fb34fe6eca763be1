/*
 * Computes the formula-driven state of one form's controls and pushes it to listeners: values,
 * default and item-list values, enabled state, visibility and per-page visibility.
 * getCalculationsFor turns each control's configuration into Calculation records. fillDependencies
 * links them through the name-to-id map built in init. The recalculate methods evaluate them
 * against the current SFormValue, replacing tags with control, parent-form or datasource-item
 * values before FormulasEngine runs the expression. Results go to a CalculationListener, by
 * default one that dispatches by goal to the optional On...Recalculated listeners. Server-filtered
 * controls take a separate path that fills their filter values and may refresh data-source
 * calculated fields synchronously or asynchronously.
 */
package com.solrafen.snappii.ui.view;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.PaymentSettings;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.CalculateButton;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.ContainerControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DSCalculatedField;
import com.solrafen.snappii.config.controls.DataMapping;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.DatetimeInput;
import com.solrafen.snappii.config.controls.ExpandedSnappiiPage;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.Formula;
import com.solrafen.snappii.config.controls.Label;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.config.controls.PaymentControl;
import com.solrafen.snappii.config.controls.SelectButton;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.TableSelectionDataMapping;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.formulas.FormulasEngine;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.payments.PaymentDetails;
import com.solrafen.snappii.payments.sources.PaymentSourceFactory;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SAddressInputValue;
import com.solrafen.snappii.values.SCalculatedFieldValue;
import com.solrafen.snappii.values.SCalendarValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SListValue;
import com.solrafen.snappii.values.STableValueBase;
import com.solrafen.snappii.values.SValue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Overrides the FormulasManagerBase hooks (init, getCalculationsFor, postprocessCalculations,
 * fillDependencies, recalculate, notifyValueRecalculated, getCalculationListener). It keeps
 * per-form state: the name-to-id map, the form value being evaluated, and the listeners that
 * results are dispatched to.
 */
public class ControlValueFormulasManager extends FormulasManagerBase {

	/**
	 * Result of resolving a "current.x" or "parent.x" reference against a datasource item. It
	 * holds the bare field name, its value (an empty SValue when the item lacks the field) and the
	 * item it was read from, which getVariableValue uses to find the field's DataField.
	 */
	public static class DSFormulaValue {
		public String fieldName;
		public SValue value;
		public DatasourceItem item;
	}

	/**
	 * Receives VALUE results. notifyValueRecalculated calls each of these listener types only for
	 * its own goal, and only when one is set.
	 */
	public static interface OnValueRecalculatedListener {
		public void valueRecalculated(String controlId, SValue value);
	}

	public static interface OnDefaultValueRecalculatedListener {
		public void defaultValueRecalculated(String controlId, SValue value);
	}

	/**
	 * Receives ITEM_LIST_VALUE results. fieldName is the calculation's formula text, which for
	 * file upload mappings is the mapping's input field id.
	 */
	public static interface OnItemListValueRecalculatedListener {
		public void itemListValueRecalculated(String controlId,
				String fieldName, SValue value);
	}

	/**
	 * Receives ENABLE results already converted to a boolean. No call is made when
	 * getBooleanFormulaResult yields null for the text result.
	 */
	public static interface OnEnableRecalculatedListener {
		public void enableRecalculated(String controlId, boolean enable);
	}

	public static interface OnShowRecalculatedListener {
		public void showRecalculated(String controlId, boolean visible);
	}

	/**
	 * Receives SHOW_LIST results: controlId is the container, and pageId is the expanded page
	 * whose showing formula was evaluated.
	 */
	public static interface OnShowListRecalculatedListener {
		public void showListRecalculated(String controlId, String pageId,
				boolean visible);
	}

	/**
	 * Every calculation built for the controls, captured before button-linked calculations are
	 * removed. Lookups by control id (recalculateControls by ids, recalculateControl) iterate this
	 * list, so they still reach calculations that the working list no longer holds.
	 */
	private List<Calculation> allCalculations = new ArrayList<Calculation>();
	/**
	 * Fallback listener that only dispatches results to the goal-specific listeners.
	 */
	private FormulasManagerBase.CalculationListener defaultCalculationListener = new DefaultCalculationListener();
	/**
	 * Temporary tracking listener installed by recalculateControls(ids, listener) or
	 * recalculateAll(listener). It is reset to null once its pending work has reported, and
	 * getCalculationListener falls back to the default while it is null. A second tracked call
	 * made before the first finishes replaces it.
	 */
	private FormulasManagerBase.CalculationListener calculationListener = null;

	private OnValueRecalculatedListener valueRecalculatedListener;
	private OnItemListValueRecalculatedListener itemListValueRecalculatedListener;
	private OnDefaultValueRecalculatedListener defaultValueRecalculatedListener;
	private OnEnableRecalculatedListener enableRecalculatedListener;
	private OnShowRecalculatedListener showRecalculatedListener;
	private OnShowListRecalculatedListener showListRecalculatedListener;
	/**
	 * When true, parentfield references are not resolved against the parent form:
	 * isParentFormValue answers false, and formulas containing "<parentfield." keep the control's
	 * stored value.
	 */
	private boolean notRecalculateParent = false;

	/**
	 * Exact formula texts that let a NUMBER calculated field take an amount from payment details
	 * instead of evaluating an expression. The formula must equal the text, so "TOTAL() + 1" is
	 * evaluated normally.
	 */
	private final String SHIPPING_AMOUNT = "SHIPPING_AMOUNT()";
	private final String TAX_AMOUNT = "TAX_AMOUNT()";
	private final String SUBTOTAL = "SUBTOTAL()";
	private final String TOTAL = "TOTAL()";

	/**
	 * When false, postprocessCalculations drops from the working list the VALUE and DEFAULT_VALUE
	 * calculations of fields listed by CalculateButton or SelectButton controls. Those
	 * calculations then run only when requested by control id.
	 */
	private final boolean keepManualCalculations;

	/**
	 * Maps control name to control id for every control with a non-blank name; with duplicate
	 * names, the control iterated last wins. It resolves formula tags, filter variables and SUM
	 * table names.
	 */
	private Map<String, String> controlNames;

	private SFormValue formValue; // current form value

	private final boolean syncCalculations; // recalculation for dscalculated
												// fields
												// is
												// synchronous

	public boolean isNotRecalculateParent() {
		return notRecalculateParent;
	}

	public void setNotRecalculateParent(boolean notRecalculateParent) {
		this.notRecalculateParent = notRecalculateParent;
	}

	/**
	 * Convenience constructor: button-linked calculations are dropped and data-source calculated
	 * fields refresh asynchronously.
	 */
	public ControlValueFormulasManager(Collection<Control> buttons,
			SFormValue value) {
		this(buttons, value, false, false);
	}

	@Override
	protected void init() {
		// The map is filled before delegating to super.init(), so name lookups in fillDependencies
		// and the other hooks find every control.
		controlNames = new HashMap<String, String>();
		for (Control control : getButtons()) {
			String name = control.getName();
			if (StringUtils.isNotBlank(name)) {
				String controlId = control.getControlId();
				controlNames.put(name, controlId);
			}
		}
		super.init();
	}

	/**
	 * The final flags and the form value are assigned before init() runs, so hooks reached from it
	 * see them.
	 */
	public ControlValueFormulasManager(Collection<Control> buttons,
			SFormValue value, boolean keepManualCalculations,
			boolean syncCalculations) {
		super(buttons);
		this.formValue = value;
		this.keepManualCalculations = keepManualCalculations;
		this.syncCalculations = syncCalculations;
		init();
	}

	/**
	 * Copy constructor. It does not run init() again; it copies the calculation snapshot and name
	 * map into new collections and clones the form value under its own control id, so the copy
	 * evaluates against its own form value. The goal listeners and any tracking listener are not
	 * copied and start as null.
	 */
	public ControlValueFormulasManager(ControlValueFormulasManager manager) {
		super(manager);
		allCalculations = new ArrayList<Calculation>(manager.allCalculations);
		keepManualCalculations = manager.keepManualCalculations;
		controlNames = new HashMap<String, String>(manager.controlNames);
		formValue = manager.formValue.clone(manager.formValue.getControlId());
		syncCalculations = manager.syncCalculations;
	}

	/**
	 * Builds the calculations one control needs, in this order: value, item-list values,
	 * server-filter placeholder, enabling, page showing, showing. A control may yield none or
	 * several, and blank formulas produce nothing.
	 */
	@Override
	protected List<? extends Calculation> getCalculationsFor(Control button) {
		List<Calculation> result = new ArrayList<Calculation>();
		String controlId = button.getControlId();
		// DSCalculatedField is excluded here because its value comes from the server-filtered
		// placeholder below.
		if (button instanceof CalculatedField
				&& !(button instanceof DSCalculatedField)) {
			String formulaString = ((CalculatedField) button).getFormula();
			if (StringUtils.isNotBlank(formulaString)) {
				Calculation calculation = new Calculation();
				Formula formula = new Formula(formulaString);
				calculation.setControlId(controlId);
				calculation.setFormula(formula);
				calculation.setGoal(CalculationGoal.VALUE);
				result.add(calculation);
			}
		}
		// One ITEM_LIST_VALUE calculation is made per mapping, with the mapping's input field id
		// as the formula text.
		if (button instanceof FileUploadInput && ((FileUploadInput) button).getFieldsMappings() != null) {
			FileUploadInput fileUploadInput = (FileUploadInput) button;
			List<DataMapping> mappings = fileUploadInput.getFieldsMappings();
			for (DataMapping mapping : mappings) {
				String formulaString = mapping.getInputFieldId();
				if (StringUtils.isNotBlank(formulaString)) {
					Calculation calculation = new Calculation();
					Formula formula = new Formula(formulaString);
					calculation.setControlId(controlId);
					calculation.setFormula(formula);
					calculation.setGoal(CalculationGoal.ITEM_LIST_VALUE);
					result.add(calculation);
				}
			}
		}
		// create empty calculation for server filtered controls
		if (button instanceof ServerFilteredControl
				|| button.isControlContainer()
				&& button.getWrappedControl() instanceof ServerFilteredControl) {
			// The condition above groups as ServerFilteredControl || (container && wrapped is
			// ServerFilteredControl). For a wrapper, the placeholder is registered under the
			// wrapped control's id, not the wrapper's.
			Control filteredControl = button.isControlContainer() ? button
					.getWrappedControl() : button;
			ServerFilteredControl serverFilteredControl = (ServerFilteredControl) filteredControl;
			// The placeholder has an empty formula. recalculate routes it to
			// recalculateServerFiltered, and fillDependencies takes its dependencies from the
			// filter variables. A DSCalculatedField always gets one, even without filter
			// variables.
			if ((serverFilteredControl.getFilterVariables() != null && !serverFilteredControl
					.getFilterVariables().isEmpty())
					|| button instanceof DSCalculatedField) {
				Calculation c = new Calculation();
				c.setControlId(filteredControl.getControlId());
				c.setFormula(new Formula(""));
				c.setGoal(CalculationGoal.VALUE);
				result.add(c);
			}
		}

		Formula enablingFormula = button.getEnablingFormula();
		// Labels attached to a button get no enabling or showing calculation; the same check
		// applies to the viewing formula below.
		if (enablingFormula != null && !(button instanceof Label && ((Label) button).isForButton())) {
			String formulaStr = enablingFormula.getFormula();
			if (StringUtils.isNotBlank(formulaStr)) {
				Calculation enablingCalculation = new Calculation();
				enablingCalculation.setControlId(controlId);
				enablingCalculation.setGoal(CalculationGoal.ENABLE);
				enablingCalculation.setFormula(enablingFormula);
				result.add(enablingCalculation);
			}
		}
		if (button instanceof ContainerControl) {
			List<SnappiiPage> pages = button.getPages();
			for (SnappiiPage page : pages) {
				// Only expanded pages carry a showing formula. Each one becomes a SHOW_LIST
				// calculation keyed by the container id, with the page id as child id.
				if (!(page instanceof ExpandedSnappiiPage)) {
					continue;
				}
				ExpandedSnappiiPage expandedPage = (ExpandedSnappiiPage) page;
				String pageId = expandedPage.getPageId();
				Formula showingFormula = expandedPage.getShowingFormula();
				if (showingFormula != null) {
					String formulaStr = showingFormula.getFormula();
					if (StringUtils.isNotBlank(formulaStr)) {
						Calculation calculation = new Calculation();
						calculation.setControlId(controlId);
						calculation.setChildId(pageId);
						calculation.setGoal(CalculationGoal.SHOW_LIST);
						calculation.setFormula(showingFormula);
						result.add(calculation);
					}
				}
			}
		}
		Formula showingFormula = button.getViewingFormula();
		if (showingFormula != null && !(button instanceof Label && ((Label) button).isForButton())) {
			String formulaStr = showingFormula.getFormula();
			if (StringUtils.isNotBlank(formulaStr)) {
				Calculation calculation = new Calculation();
				calculation.setControlId(controlId);
				calculation.setGoal(CalculationGoal.SHOW);
				calculation.setFormula(showingFormula);
				result.add(calculation);
			}
		}

		return result;
	}

	/**
	 * Snapshots the complete list into allCalculations first. Then, unless keepManualCalculations
	 * is set, it removes from the working list every VALUE or DEFAULT_VALUE calculation whose
	 * control is listed by a CalculateButton (calculated fields) or SelectButton (select
	 * controls). Enabling and showing calculations of those controls stay.
	 */
	@Override
	protected void postprocessCalculations() {
		super.postprocessCalculations();
		allCalculations = new ArrayList<Calculation>(getCalculations());
		// when keep manual calculations keep button calculations.
		// In other case remove buttons' calculations which are
		// calculated by buttons
		if (!keepManualCalculations) {
			List<Calculation> calculationsToRemove = new ArrayList<Calculation>();
			for (Control button : getButtons()) {
				if (button instanceof CalculateButton
						|| button instanceof SelectButton) {
					List<String> linkedControls = button instanceof CalculateButton ? ((CalculateButton) button)
							.getCalculatedFieldsId() : ((SelectButton) button)
							.getSelectControls();
					for (Calculation calculation : allCalculations) {
						if (linkedControls.contains(calculation.getControlId())
								&& (calculation.getGoal() == CalculationGoal.DEFAULT_VALUE || calculation
										.getGoal() == CalculationGoal.VALUE)) {
							calculationsToRemove.add(calculation);
						}
					}
				}
			}
			// Removals are collected first and applied after the loops, so neither list is
			// modified while being iterated.
			getCalculations().removeAll(calculationsToRemove);
		}
	}

	/**
	 * Adds to calculation.getDependsOn() the ids of controls whose names the calculation
	 * references. Server-filtered value calculations use their filter variables; all others scan
	 * the formula for tags. Names not in controlNames, such as parentfield or datasource
	 * references, are logged and skipped, so such a calculation can end up with no dependencies.
	 */
	@Override
	protected void fillDependencies(final Calculation calculation) {
		Config config = SnappiiApplication.getConfig();
		Control control = config.getControlById(calculation.getControlId());
		Timber.d("Dependencies for: " + control + " : "
				+ (calculation.getGoal()) + " "
				+ calculation.getFormula().getFormula());
		List<String> dependencies = new ArrayList<String>();

		// extract variables names from formula string
		List<String> variables = new ArrayList<String>();

		// The goal check means a server-filtered control's enabling and showing calculations still
		// take dependencies from their own formulas.
		if (control instanceof ServerFilteredControl && ( calculation.getGoal() == CalculationGoal.VALUE 
				|| calculation.getGoal() == CalculationGoal.DEFAULT_VALUE )) {
			if (control.isControlContainer()) {
				control = control.getWrappedControl();
			}
			List<String> filterVariables = ((ServerFilteredControl) control)
					.getFilterVariables();
			if (filterVariables != null) {
				for (String var : filterVariables) {
					// Angle brackets are stripped, so a variable written as "<City>" is looked up
					// as "City". User and device values are not filtered out on this branch.
					var = var.replace("<", "");
					var = var.replace(">", "");
					variables.add(var);
				}
			}
		} else {
			Formula formula = calculation.getFormula();
			String formulaStr = formula.getFormula();
			Matcher m = FormulasEngine.variablesPattern.matcher(formulaStr);
			while (m.find()) {
				String varname = m.group(0);
				// Tags naming user or device values are skipped and add no dependency.
				if (ArrayUtils.contains(UserLoginInfo.USER_VALUES, varname)
						|| ArrayUtils.contains(Utils.DEVICE_VALUES, varname)) {
					continue;
				}
				// Only the part before the first dot is used: if group(1) is "Order.total", the
				// calculation depends on the control named "Order".
				String field = m.group(1);
				String[] fields = field.split("\\.");
				// fieldName rejoins the same parts and only feeds the debug log.
				String fieldName = StringUtils.join(fields, ".");
				Timber.d("Field: " + fieldName);
				variables.add(fields[0]);
			}
		}

		for (String varname : variables) {
			if (controlNames.containsKey(varname)) {
				dependencies.add(controlNames.get(varname));
			} else {
				Timber.e("Undefined field: " + varname);
			}
		}

		// Ids are appended to any dependencies already present rather than replacing them.
		if (!dependencies.isEmpty()) {
			calculation.getDependsOn().addAll(dependencies);
		}
	}

	/**
	 * Recalculates all the calculations for specific controls (depending on
	 * manager created).
	 * 
	 * @param controlsIds
	 *            list of control's ids to recalculate
	 */
	public void recalculateControls(Collection<String> controlsIds) {
		// Uses whatever listener is current, so a tracked call still in progress also receives
		// these results.
		recalculateControlsInternal(controlsIds, getCalculationListener());
	}

	/**
	 * Recalculates all the calculations for controls with provided ids. After
	 * everything is recalculated, provided CalculationListener is notified
	 * 
	 * @param controlsIds
	 *            list of control's ids to recalculate
	 * @param listener
	 *            calculation listener to notify after everything is done
	 */
	public void recalculateControls(Collection<String> controlsIds,
			final CalculationListener listener) {
		// Both early exits still notify the listener once with null arguments, so the caller gets
		// its completion callback even when nothing runs.
		if (controlsIds == null || controlsIds.isEmpty()) {
			listener.calculationFinished(null, null);
			return;
		}
		// Pending work is tracked by control id, with one entry per matching calculation. For
		// example, a control with VALUE and SHOW calculations is listed twice, and each finished
		// calculation removes one occurrence.
		final List<String> pendingCalculations = new ArrayList<String>();
		for (Calculation pending : allCalculations) {
			if (controlsIds.contains(pending.getControlId())) {
				pendingCalculations.add(pending.getControlId());
			}
		}
		if (pendingCalculations.isEmpty()) {
			listener.calculationFinished(null, null);
			return;
		}
		// Installed as the current listener, so every result reported while it is active passes
		// through it, including results for dependent controls.
		this.calculationListener = new DefaultCalculationListener() {

			private boolean finished = false;

			@Override
			public void calculationFinished(Calculation calculation,
					SValue value) {
				// find out, if other controls depend on this one, thus
				// should be recalculated before finalization
				List<Calculation> dependedCalculations = getDependedCalculations(calculation
						.getControlId());
				// Value-type calculations that depend on the finished control are moved to the end
				// of the pending list (removed, then appended). The final callback therefore waits
				// until their results have also come through this listener. Enabling and showing
				// dependents are not waited for.
				for (Calculation c : dependedCalculations) {
					CalculationGoal goal = c.getGoal();
					if (CalculationGoal.VALUE.equals(goal)
							|| CalculationGoal.DEFAULT_VALUE.equals(goal)
							|| CalculationGoal.ITEM_LIST_VALUE.equals(goal)) {

						// if depending control is going to be recalculated,
						// we should be sure, that this control will be 
						// recalculated last
						if (pendingCalculations.contains(c.getControlId())) {
							pendingCalculations.remove(c.getControlId());
						}

						pendingCalculations.add(c.getControlId());
					}
				}
				// Results are dispatched to the goal listeners before the pending entry is
				// removed, so the final callback comes after the last dispatch.
				super.calculationFinished(calculation, value);
				pendingCalculations.remove(calculation.getControlId());
				// finished keeps the caller's listener from being called twice if more results
				// arrive after the list first empties. The field is cleared so later results go to
				// the default listener.
				if (!finished && pendingCalculations.isEmpty()) {
					finished = true;
					calculationListener = null;
					listener.calculationFinished(null, null);
				}
			}

		};
		recalculateControlsInternal(controlsIds, getCalculationListener());
	}

	/**
	 * Runs only the working-list calculations whose dependsOn is empty.
	 */
	public void recalculateIndependent() {
		recalculate(getIndependentCalculations());
	}

	/**
	 * Tracks each calculation object from the working list and notifies the caller's listener with
	 * nulls once all have reported, or at once if the list is null or empty. Button-linked
	 * calculations removed in postprocessCalculations are not included.
	 */
	public void recalculateAll(final CalculationListener listener) {
		List<Calculation> calculations = getCalculations();
		if (calculations == null || calculations.isEmpty()) {
			listener.calculationFinished(null, null);
			return;
		}
		final List<Calculation> pendingCalculations = new ArrayList<Calculation>(
				calculations);
		this.calculationListener = new DefaultCalculationListener() {

			@Override
			public void calculationFinished(Calculation calculation,
					SValue value) {
				super.calculationFinished(calculation, value);
				// Removal uses equals, so results for calculations outside the copied list leave
				// it unchanged. There is no finished flag here; clearing the field sends later
				// results to the default listener.
				pendingCalculations.remove(calculation);
				if (pendingCalculations.isEmpty()) {
					calculationListener = null;
					listener.calculationFinished(null, null);
				}
			}

		};
		// The tracking listener is installed before the base recalculation starts, so synchronous
		// results are also counted.
		recalculateAll();
	}

	private void recalculateControlsInternal(Collection<String> controlsIds,
			CalculationListener calculationListener) {
		// Ids are copied into a HashSet for constant-time lookup. Calculations run in
		// allCalculations order, including button-linked ones.
		Set<String> allowedControls = new HashSet<String>(controlsIds);
		for (Calculation calculation : allCalculations) {
			if (allowedControls.contains(calculation.getControlId())) {
				recalculate(calculation, calculationListener);
			}
		}
	}

	/**
	 * Runs every calculation of one control from the full list, using the current listener.
	 */
	public void recalculateControl(String controlId) {
		for (Calculation calculation : allCalculations) {
			if (StringUtils.equals(calculation.getControlId(), controlId)) {
				recalculate(calculation, getCalculationListener());
			}
		}
	}

	/**
	 * Builds fresh calculations with getCalculationsFor and keeps those whose goal is among goals;
	 * passing no goals selects nothing. fillDependencies is not applied to these new objects, and
	 * button-linked value calculations are included.
	 */
	public void recalculateControls(Collection<Control> controls,
			CalculationGoal... goals) {
		if (controls.isEmpty()) {
			return;
		}
		Predicate<Calculation> predicate = new CalculationGoalPredicate<Calculation>(
				goals);
		List<Calculation> toRecalculate = new ArrayList<Calculation>();
		for (Control control : controls) {
			toRecalculate.addAll(Collections2.filter(
					getCalculationsFor(control), predicate));
		}
		recalculate(toRecalculate);
	}

	/**
	 * Recalculates all automatic calculations for provided controls.
	 * 
	 * @param changedControls
	 *            list of controls to recalculate
	 */	
	public void recalculateControlIfAuto(List<Control> changedControls) {
		// Uses the working list, so calculations removed because a button computes them are not
		// run here.
		List<Calculation> calculations = getCalculations();
		final Set<String> buttonIdsToRecalculate = new HashSet<String>();
		for (Control control : changedControls) {
			// For a wrapper around a server-filtered control, the placeholder calculation is
			// stored under the wrapped id. For a container, all nested control ids are added so
			// their formulas run too. The control's own id is added in every case.
			if (control.isControlContainer() 
					&& control.getWrappedControl() instanceof ServerFilteredControl) {
				buttonIdsToRecalculate.add(control.getWrappedControl().getControlId());
			} else if (control instanceof ContainerControl) {
				buttonIdsToRecalculate.addAll(getAllControlIds(control.getPages()));
			}
			buttonIdsToRecalculate.add(control.getControlId());
		}
		// Collections2.filter returns a live filtered view over the working list, not a copy.
		Collection<Calculation> filteredCalculations = Collections2.filter( calculations , new Predicate<Calculation>() {
			@Override
			public boolean apply(Calculation c ) {
				return buttonIdsToRecalculate.contains(c.getControlId());
			}
		});
		for( Calculation calculation : filteredCalculations ) {
			recalculate(calculation, getCalculationListener());
		}
	}
	
	/**
	 * Collects the ids of every control on the pages, recursing into nested containers. For
	 * example, a page with control A and container B, whose page holds C, yields A, B, C.
	 */
	private List<String> getAllControlIds(List<SnappiiPage> pages) {
		List<String> buttonIds = new ArrayList<String>();
		for(SnappiiPage page : pages) {
			for(Control control : page.getControls()) {
				buttonIds.add(control.getControlId());
				if (control instanceof ContainerControl) {
					buttonIds.addAll(getAllControlIds(control.getPages()));
				}
			}
		}
		return buttonIds;
	}
	
	/**
	 * Evaluates one calculation and reports the outcome to calculationListener; a null calculation
	 * is ignored. For data-source calculated fields, the report may come later from a refresh
	 * task, so callers cannot assume it has arrived when this returns.
	 */
	@Override
	protected void recalculate(final Calculation calculation,
			FormulasManagerBase.CalculationListener calculationListener) {
		if (calculation == null) {
			return;
		}
		String formula = calculation.getFormula().getFormula();
		switch (calculation.getGoal()) {
		case ENABLE:
		case SHOW:
		case SHOW_LIST: {
			// Boolean goals store the raw evaluated text; notifyValueRecalculated converts it to a
			// boolean.
			String result = recalculate(formula, DataType.BOOLEAN);
			SValue value = new SValue(calculation.getControlId());
			value.setTextValue(result);
			calculationListener.calculationFinished(calculation, value);
			break;
		}
		case ITEM_LIST_VALUE:
		case DEFAULT_VALUE:
		case VALUE: {
			Control control = getControl(calculation.getControlId());
			Timber.d("Calculation for:" + control.getName() + " Id="
					+ control.getControlId());

			// Server-filtered controls ignore the formula and are handled by
			// recalculateServerFiltered, which reports on its own.
			if (isServerFilteredControl(control)) {
				recalculateServerFiltered(calculation, calculationListener);
				return;
			}
			// A null type, such as for a control kind that getCalculatedFieldType does not cover,
			// makes calculationProcessing return "" without evaluating.
			DataType dataType = getCalculatedFieldType(control, formula);
			String result = calculationProcessing(control, formula, dataType);

			SValue value;
			// Calculated fields shape the value by field type. Date and time kinds become
			// SCalendarValue with the matching format, NUMBER marks an empty result as empty, and
			// every other type is plain text.
			if (control instanceof CalculatedField) {
				switch (((CalculatedField) control).getFieldType()) {
				case DATETIME:
				case DATE:
				case TIME:
					value = new SCalendarValue(calculation.getControlId());
					((SCalendarValue) value)
							.setFormat(((CalculatedField) control)
									.getFieldType());
					value.setTextValue(result);
					break;
				case NUMBER:
					value = new SValue(calculation.getControlId());
					value.setTextValue(result);
					if (StringUtils.isEmpty(result)) {
						value.setEmpty(true);
					}
					break;
				default:
					value = new SValue(calculation.getControlId());
					value.setTextValue(result);
					break;
				}
			} else {
				// Other controls, such as text inputs or file-upload mappings, get a plain text
				// value.
				value = new SValue(calculation.getControlId());
				value.setTextValue(result);
			}
			calculationListener.calculationFinished(calculation, value);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Exact string match against the four payment amount formulas.
	 */
	private boolean isPaymentAmountFormula(String formula) {
		return SHIPPING_AMOUNT.equals(formula) || TAX_AMOUNT.equals(formula)
				|| SUBTOTAL.equals(formula) || TOTAL.equals(formula);
	}

	protected boolean isServerFilteredControl(Control control) {
		if (control instanceof ServerFilteredControl) {
			return true;
		}
		return false;
	}

	/**
	 * Gives the type a control's result is evaluated as. A calculated field uses its own type;
	 * TextInput keeps NUMBER or CURRENCY and maps any other data type to TEXT. A date input uses
	 * its format, a file upload uses the type of the field the formula names, and location is
	 * TEXT. Other controls give null.
	 */
	protected DataType getCalculatedFieldType(Control control, String formula) {
		DataType dataType = null;
		if (control instanceof CalculatedField) {
			dataType = ((CalculatedField) control).getFieldType();
		} else if (control instanceof TextInput) {
			switch (((TextInput) control).getDataType()) {
			case NUMBER:
				dataType = DataType.NUMBER;
				break;
			case CURRENCY:
				dataType = DataType.CURRENCY;
				break;
			default:
				dataType = DataType.TEXT;
				break;
			}
		} else if (control instanceof DatetimeInput) {
			dataType = ((DatetimeInput) control).getFormat();
		} else if (control instanceof FileUploadInput) {
			FileUploadInput input = (FileUploadInput) control;
			dataType = input.getFieldDataType(formula);
		} else if (control instanceof LocationInput) {
			dataType = DataType.TEXT;
		}
		return dataType;
	}
	
	/**
	 * Chooses how to compute the text. Payment amounts are used for a NUMBER calculated field
	 * whose formula is a payment text; otherwise the parent-field shortcut is tried, then normal
	 * tag replacement and evaluation. Returns "" when type is null.
	 */
	private String calculationProcessing(Control control, String formula,
			DataType type) {
		if (type != null) {
			String result;
			if (control instanceof CalculatedField
					&& type.equals(DataType.NUMBER)
					&& isPaymentAmountFormula(formula)) {
				result = recalculatePaymentAmount(formula);
			} else {
				result = processCustomCalculations(formula, control);
				if(result == null) {
					result = recalculate(formula, type);
				}
			}
			return result;
		}
		return "";
	}

	/**
	 * Returns null when the shortcut does not apply or the control has no stored value, which
	 * sends the caller on to normal evaluation.
	 */
	private String processCustomCalculations(String formula, Control control ) {
		// for formulas with parent fields when parent is not recalculated
		// take the control's current text value without any calculations
		if( formula.contains( "<parentfield." ) && isNotRecalculateParent() ) {
			// The control's own stored value is returned, so its value stays as it is instead of
			// being recomputed from the parent.
			SValue parentFormValue = formValue.getValueByControlId(control.getControlId());
			if( parentFormValue != null ) {
				return parentFormValue.getTextValue();
			}
		}
		return null;
	}
	
	/**
	 * Fills the control's filter values first. Then a DSCalculatedField is refreshed from its data
	 * source, an AdvancedControl gets an empty value, and any other server-filtered control
	 * reports its label text as the value.
	 */
	private void recalculateServerFiltered(Calculation calculation,
			CalculationListener listener) {

		final Config config = SnappiiApplication.getConfig();
		// The control is read from the global config by the calculation's id, not from this
		// manager's control collection.
		final Control control = config.getControlById(calculation.getControlId());
		ServerFilteredControl srcontrol = (ServerFilteredControl) control;
		assignReplaceValuesToFilter(srcontrol);
		
		if( srcontrol instanceof DSCalculatedField ) {
			calculateInDataSource(calculation, listener);
			return;
		}
		if( srcontrol instanceof AdvancedControl ) {
			recalculateAdvancedControl(calculation, listener);
			return;
		}
		
		String txtValue = control.getLabel();
		SValue result = new SValue(calculation.getControlId());
		result.setTextValue(txtValue);

		listener.calculationFinished(calculation, result);

	}

	/**
	 * Returns "0" (BigDecimal.ZERO as text) when the details cannot be obtained. The three checked
	 * exceptions are logged and swallowed, so the field gets "0".
	 */
	private String recalculatePaymentAmount(String formula) {
		String result = BigDecimal.ZERO.toString();
		try {
			PaymentDetails paymentDetails = getPaymentDetails();
			switch (formula) {
			case SHIPPING_AMOUNT:
				result = paymentDetails.getShippingAmount().toString();
				break;
			case TAX_AMOUNT:
				result = paymentDetails.getTaxAmount().toString();
				break;
			case SUBTOTAL:
				result = paymentDetails.getSubtotal().toString();
				break;
			case TOTAL:
				result = paymentDetails.getTotal().toString();
				break;
			default:
				break;
			}
		} catch (IOException | PaymentDetails.InsufficientPaymentInfoException | PaymentDetails.WrongAddressException e) {
			Timber.e(e);
		}
		return result;
	}

	/**
	 * Builds payment details for the form. The form's own control id must belong to a
	 * PaymentControl, or the cast throws ClassCastException. The account id comes from the
	 * logged-in user, and the address is the first address input value in the form that has an
	 * address, or an empty Address if none does.
	 */
	private PaymentDetails getPaymentDetails() throws IOException, PaymentDetails.InsufficientPaymentInfoException, PaymentDetails.WrongAddressException {
		Config config = SnappiiApplication.getConfig();
		int accountId = SnappiiApplication.getInstance().getUserInfo().getID();
		PaymentSettings settings = config.getPaymentSettings();
		PaymentControl paymentControl = (PaymentControl) config.getControlById(getFormValue().getControlId());
		SAddressInputValue.Address address = new SAddressInputValue.Address();
		for (SValue value : formValue.getValues()) {
			if (!(value instanceof SAddressInputValue)) {
				continue;
			}
			SAddressInputValue addressValue = (SAddressInputValue) value;
			if (addressValue.getAddress() != null) {
				address = addressValue.getAddress();
				break;
			}
		}
		return PaymentSourceFactory.getChoiceSourceImpl(settings, paymentControl, formValue, accountId).getPaymentDetails(address);
	}

	/**
	 * For DSCALCULATED field replaces tags in filter with values from formValue
	 * 
	 * @param filtered
	 *            filtered control
	 */
	public void assignReplaceValuesToFilter(ServerFilteredControl filtered) {
		if (filtered == null) {
			return;
		}
		// get variables in filter
		List<String> filterVars = filtered.getFilterVariables();
		if (filterVars == null) {
			return;
		}
		// Filter values are stored per key from getKey(). Entries already in the map are kept and
		// are overwritten only for variables resolved in this pass.
		String key = getKey();
		HashMap<String, SValue> values = filtered.getFilterValues(key);
		if (values == null) {
			values = new HashMap<String, SValue>();
		}

		for (String var : filterVars) {
			// Each variable is resolved by the first matching kind: datasource references
			// ("current..." or "parent.x") from the form's datasource item, then parentfield
			// references from the parent form, then a control name in this form.
			if (isDsFieldValue(var)) {
				DSFormulaValue formulaValue = getFormulaValueFromItem(
						var, getFormValue().getDatasourceItem());
				if (formulaValue != null) {
					values.put(var, formulaValue.value);
				}
			} else if (isParentFormValue(var)) {
				SValue parentValue = getParentFieldValue(var, formValue);
				if (parentValue != null) {
					values.put(var, parentValue);
				}
			} else {
				// search var in controls of the current form by name
				if (controlNames.containsKey(var)) {
					String controlId = controlNames.get(var);
					SValue controlValue = getFormValue().getValueByControlId(
							controlId);
					values.put(var, controlValue);
				}

			}
		}
		// Written back under the same key, so the filtered control sees the merged map.
		filtered.setFilterValues(values, key);
	}

	/**
	 * Finds and extracts a value in the parent form from field's name given in
	 * var. Form of var could be: "parentfield.<controlName>"
	 */
	private SValue getParentFieldValue(String name, SFormValue formValue) {
		// Splits on dots and uses the second segment as the control name: "parentfield.City" looks
		// for a parent value whose control is named "City". Further segments are ignored, and a
		// name without a dot yields null.
		String[] path = name.split("\\.");
		SValue resultValue = null;
		if (path.length > 1) {
			String prefix = path[0];
			String fieldName = path[1];
			Timber.d("Search field <" + fieldName + "> in PARENT");
			SFormValue parent = formValue.getParentValue();
			if (parent != null) {
				// The first parent value whose control has that name wins; the result is null when
				// there is no parent form or no match.
				for (SValue value : parent.getValues()) {
					Control controlById = SnappiiApplication.getConfig()
							.getControlById(value.getControlId());
					if (controlById != null) {
						if (fieldName.equals(controlById.getName())) {
							resultValue = value;
							break;
						}
					}
				}
			}
			if (resultValue != null) {
				Timber.d("Value for field <" + fieldName + "> ="
						+ resultValue.getTextValue());
			} else {
				Timber.d("Value for field <" + fieldName + "> is undefined");
			}
		}
		return resultValue;
	}

	/**
	 * Parentfield references count only while the parent is being recalculated; otherwise they
	 * fall through to the other resolution branches.
	 */
	private boolean isParentFormValue(String var) {
		if (isNotRecalculateParent()) {
			return false;
		}
		return var.startsWith("parentfield");
	}

	/**
	 * "current" needs no dot, while "parent" must be followed by one, so "parentfield.x" is not
	 * treated as a datasource reference.
	 */
	private boolean isDsFieldValue(String var) {
		return var.startsWith("current")
				|| var.startsWith("parent.");
	}

	/**
	 * Replaces tags in provided string with current values for datasource item
	 * fields with the same names.
	 * 
	 * @param rawFormula
	 *            string to process
	 * @param item
	 *            datasource item to take values from
	 * @return string with values instead of corresponding tags
	 */
	public static String replaceDataSourceItemTagsInString(String rawFormula,
			DatasourceItem item) {
		// Unresolved tags stay as written. Each tag's full match is replaced everywhere in the
		// string. The matcher keeps scanning the original text, because reassigning formula does
		// not change what it reads.
		String formula = rawFormula;
		Matcher m = FormulasEngine.variablesPattern.matcher(formula);
		while (m.find()) {
			String varname = m.group(0);
			String dsFieldName = m.group(1);
			// A "current.x" or "parent.x" tag is resolved first and its value's toString() form is
			// inserted. A bare name is then looked up directly in the item, which must be non-null
			// for that lookup.
			DSFormulaValue var = getFormulaValueFromItem(dsFieldName, item);
			if (var != null) {
				formula = formula.replace(varname, var.value.toString());
			} else {
				// field is from current datasource
				SValue value = item.getValues().get(dsFieldName);
				if (value != null) {
					formula = formula.replace(varname, value.toString());
				}
			}
		}
		return formula;
	}

	/**
	 * Advanced controls only need their filter values updated; an empty value is reported at once
	 * so completion tracking still advances.
	 */
	private void recalculateAdvancedControl(final Calculation calculation,
			FormulasManagerBase.CalculationListener listener) {
		SValue value = new SValue(calculation.getControlId());

		listener.calculationFinished(calculation, value);

	}

	/**
	 * Starts from the control's stored value, or a new empty one, and lets a refresh task query
	 * the data source; the result reaches listener only in onFinish. Caching is disabled for the
	 * request. The key from getKey() matches the one used for the filter values set in
	 * assignReplaceValuesToFilter.
	 */
	protected void calculateInDataSource(final Calculation calculation,
			final FormulasManagerBase.CalculationListener listener) {
		SValue prev = formValue.getValueByControlId(calculation.getControlId());
		prev = prev == null ? new SValue(calculation.getControlId()) : prev;
		DSCalculatedFieldView.RefreshTask rt = createRefreshTask(prev,
				new DSCalculatedFieldView.RefreshTask.RefreshListener() {

					@Override
					public void onStart() {

					}

					@Override
					public void onFinish(SValue value) {
						listener.calculationFinished(calculation, value);
					}
				});
		rt.setAllowCache(false);
		rt.refresh(getKey());
	}

	/**
	 * Uses a sync task when syncCalculations is set; otherwise an async one, which reports later.
	 */
	private DSCalculatedFieldView.RefreshTask createRefreshTask(
			SValue prev,
			DSCalculatedFieldView.RefreshTask.RefreshListener listener) {
		DSCalculatedFieldView.RefreshTask rt = null;
		if (syncCalculations) {
			rt = new DSCalculatedFieldView.RefreshTaskSync(prev, listener);
		} else {
			rt = new DSCalculatedFieldView.RefreshTaskAsync(prev, listener);
		}
		return rt;

	}

	/**
	 * Routes a result to the listener for its goal and skips missing listeners. Boolean goals
	 * parse the text with getBooleanFormulaResult and make no call when it gives null.
	 */
	@Override
	protected void notifyValueRecalculated(Calculation calculation,
			SValue value) {
		String controlId = calculation.getControlId();
		Formula formula = calculation.getFormula();
		switch (calculation.getGoal()) {
		case VALUE:
			if (valueRecalculatedListener != null) {
				valueRecalculatedListener.valueRecalculated(controlId, value);
			}
			break;
		case ITEM_LIST_VALUE:
			if( itemListValueRecalculatedListener != null ) {
				itemListValueRecalculatedListener.itemListValueRecalculated(controlId, formula.getFormula(), value);
			}
			break;
		case DEFAULT_VALUE:
			if (defaultValueRecalculatedListener != null) {
				defaultValueRecalculatedListener.defaultValueRecalculated(
						controlId, value);
			}
			break;
		case ENABLE:
			if (enableRecalculatedListener != null) {
				String result = value.getTextValue();
				Boolean enable = getBooleanFormulaResult(result, formula);
				if (enable != null) {
					enableRecalculatedListener.enableRecalculated(controlId,
							enable);
				}
			}
			break;
		case SHOW:
			if (showRecalculatedListener != null) {
				String result = value.getTextValue();
				Boolean show = getBooleanFormulaResult(result, formula);
				if (show != null) {
					showRecalculatedListener.showRecalculated(controlId, show);
				}
			}
			break;
		case SHOW_LIST:
			if (showListRecalculatedListener != null) {
				String result = value.getTextValue();
				Boolean show = getBooleanFormulaResult(result, formula);
				if (show != null) {
					showListRecalculatedListener.showListRecalculated(
							controlId, calculation.getChildId(), show);
				}
			}

			break;
		default:
			break;
		}
	}

	/**
	 * The tracking listener of a running recalculateControls or recalculateAll call takes
	 * precedence over the default.
	 */
	@Override
	protected CalculationListener getCalculationListener() {
		return calculationListener != null ? calculationListener
				: defaultCalculationListener;
	}

	/**
	 * Replaces variables in the expression with current form values and
	 * executes it.
	 * 
	 * @param expression
	 *            formula to evaluate
	 * @param type
	 *            expected result type
	 * @return string with result of recalculation (for example "0.5" or
	 *         "true")
	 */
	private String recalculate(String expression, DataType type) {

		// Tags are replaced over the original expression; reassigning expression does not affect
		// the matcher, and each replace swaps every occurrence of that tag. If "<Qty>" resolves to
		// "4", every "<Qty>" becomes "4". Tags with no value are left as written for
		// executeExpression.
		SFormValue formValue = getFormValue();

		// find variables in formula
		Timber.d("Formula before replace: " + expression);
		Matcher m = FormulasEngine.variablesPattern.matcher(expression);
		while (m.find()) {
			String varname = m.group(0);
			String field = m.group(1);
			String var = getVariableValue(field, formValue, type);
			Timber.d("Field: " + field + " : " + var);
			if (var != null) {
				expression = expression.replace(varname, var);
			}
		}
		Timber.d("Formula after replace: " + expression);
		String result = executeExpression(expression, type);
		Timber.d("Result: " + result);
		return result;
	}

	/**
	 * Resolves one tag's inner text to a string. It is split at the first dot: "Items.price" gives
	 * part1 "Items" and part2 "price". Lookup order is a control of this form named part1, then a
	 * parentfield reference, then the form's datasource item. Returns null when nothing matches or
	 * the config is missing.
	 */
	private String getVariableValue(String field, SFormValue formValue,
			DataType type) {
		String part2 = null;
		String part1 = null;
		String value = null;
		DatasourceItem datasourceItem = formValue.getDatasourceItem();

		int start = field.indexOf('.');
		if (start > -1) {
			part1 = field.substring(0, start);
			part2 = field.substring(start + 1);
		} else {
			part1 = field;
		}

		Config config = SnappiiApplication.getConfig();
		if (config == null) {
			Timber.e("Config is null");
			return null;
		}

		// add passed value here if exists | id that control exists in this form
		if (controlNames.containsKey(part1)) {
			// With a sub-field, the value is read from the control's datasource-backed value;
			// without one, the whole value is formatted for its control. A control with no stored
			// value yields null.
			String controlId = controlNames.get(part1);
			Control control = config.getControlById(controlId);
			SValue fieldValue = formValue.getValueByControlId(controlId);
			if (fieldValue != null) {
				if (StringUtils.isNotEmpty(part2)) {
					value = getFieldFromValue(fieldValue, part2, type);
				} else {
					value = FormulasEngine.valueToString(control, fieldValue);
				}
			}
		} else if (isParentFormValue( field )) {
			// Formatted with the parent value's control definition; the result is null if that
			// control is unknown.
			SValue parentFormValue = getParentFieldValue(field, formValue);
			if( parentFormValue != null ) {
				Timber.w( "Parent field value is undefined");
				Control control = config.getControlById(parentFormValue.getControlId());
				if( control != null ) {
					value = FormulasEngine.valueToString(control, parentFormValue);
				} else {
					Timber.w( "Parent form control info is undefined");
				}
			}
			
		} else if (datasourceItem != null) {

			// A "current.x" or "parent.x" reference is formatted with the field definition from
			// the item's data source. Otherwise, the whole text is looked up as a field of the
			// current item.
			DSFormulaValue stringValue = getFormulaValueFromItem(field,
					datasourceItem);
			if (stringValue != null && stringValue.item.getDataSourceId() != null) {
				DatasourceItem item = stringValue.item;
				Integer dataSourceId = item.getDataSourceId();
				DataSource ds = config.getDataSourceById(dataSourceId);
				DataField df = ds.getFieldById(stringValue.fieldName);
				if (df != null) {
					value = FormulasEngine.valueToString(df, stringValue.value);
				}
			} else {
				// current item
				SValue fieldValue = datasourceItem.getValues().get(field);
				if (fieldValue != null && datasourceItem.getDataSourceId() != null) {
					DataSource dataSource = config
							.getDataSourceById(datasourceItem.getDataSourceId());
					DataField df = dataSource.getFieldById(field);
					value = FormulasEngine.valueToString(df, fieldValue);
				}
			}
		} else {
			Timber.e("Invalid field:" + field);
		}
		return value;
	}

	/**
	 * Reads a sub-field from values backed by datasource items. A calculated-field value gives the
	 * field from its item, or "" if unresolved. A list value uses the data source of the first
	 * item: one item gives that item's field, several give an array string, and "" is returned
	 * when unresolved but items exist. Any other value type, or a list without items, gives null.
	 */
	private String getFieldFromValue(SValue fieldValue, String varField,
			DataType type) {
		String calcValue = null;
		if (fieldValue instanceof SCalculatedFieldValue) {
			SCalculatedFieldValue calculatedValue = (SCalculatedFieldValue) fieldValue;
			DatasourceItem item = calculatedValue.getDatasourceItem();
			if (item != null) {
				DataSource dataSource = SnappiiApplication.getConfig()
						.getDataSourceById(item.getDataSourceId());
				DataField df = null;
				if (dataSource != null) {
					df = dataSource.getFieldById(varField);
				}
				if (df != null) {
					SValue field = item.getValues().get(varField);
					calcValue = FormulasEngine.valueToString(df, field);
				}
			}
			if (calcValue == null) {
				calcValue = "";
			}
		} else if (fieldValue instanceof SListValue) {
			SListValue listValue = (SListValue) fieldValue;
			if (listValue.getDataSourceItems() != null) {
				Set<DatasourceItem> items = listValue.getDataSourceItems();
				if (!items.isEmpty()) {
					Integer dataSourceId = items.iterator().next()
							.getDataSourceId();
					DataSource ds2 = SnappiiApplication.getConfig()
							.getDataSourceById(dataSourceId);
					DataField df = null;
					if (ds2 != null) {
						df = ds2.getFieldById(varField);
					}
					if (df != null) {
						FluentIterable<SValue> lValues = FluentIterable
								.from(items).transform(
										new Function<DatasourceItem, SValue>() {

											@Override
											public SValue apply(
													DatasourceItem input) {
												if (input != null) {
													SValue inputSValue = input
															.getValues().get(
																	varField);
													return inputSValue;
												}
												return null;
											}
										});
						// The item count picks the formatting: two selected items go through
						// valuesArrayToString, while a single item is formatted alone.
						calcValue = items.size() > 1 ? FormulasEngine
								.valuesArrayToString(df, lValues, type)
								: FormulasEngine.valueToString(df,
										lValues.get(0));
					}
				}
				if (calcValue == null) {
					calcValue = "";
				}
			}
		}
		return calcValue;
	}

	/**
	 * Expands aggregate keywords before evaluation. Each SUM(<table.column>) becomes the column
	 * total, TOTAL becomes the record count of the form's data source, and PRIMARYKEY becomes the
	 * item's primary key. If any SUM cannot be computed, the result is "" and nothing is
	 * evaluated.
	 */
	private String executeExpression(String formula, DataType type) {
		DatasourceItem datasourceItem = getFormValue().getDatasourceItem();

		ArrayList<String> sumFormulas = new ArrayList<String>();
		// Splitting on "SUM(" and cutting each later piece at its first ")" recovers each call.
		// For example, "SUM(<Items.price>)*2" gives the piece "<Items.price>)*2" and the call
		// "SUM(<Items.price>)". A piece with no ")" is skipped.
		String[] tempResult = formula.split("SUM\\(");
		String sumString;
		if (tempResult.length > 1) {
			for (int i = 1; i < tempResult.length; i++) {
				if (tempResult[i].contains(")")) {
					sumString = tempResult[i].split("\\)")[0];
					sumString = "SUM(" + sumString + ")";
					sumFormulas.add(sumString);
				}
			}
		}

		if (!sumFormulas.isEmpty()) {
			for (String sumFormula : sumFormulas) {
				// Removing "SUM(<" and ">)" leaves the reference, here "Items.price".
				sumString = sumFormula.replace("SUM(<", "");
				sumString = sumString.replace(">)", "");
				Double sum = getTableSum(sumString);
				if (sum == null) {
					return "";
				}
				// The total is inserted with the pattern "#.#####", so at most five decimals
				// remain and 6.0 becomes "6".
				formula = formula.replace(sumFormula,
						com.solrafen.snappii.utils.StringUtils
								.createFormatWithDecimalSeparator("#.#####")
								.format(sum));
			}
		}
		
		// Every occurrence of TOTAL is replaced by the count; with no datasource item the count is
		// 0.
		if (formula.contains("TOTAL")) {
			DataSourceManager dsManager = DataSourceManager
					.getInstance();
			Integer dsId = null;
			int totalCount = 0;
			if( datasourceItem != null ) {
				dsId = datasourceItem.getDataSourceId();
				totalCount = dsManager.getDatasourceTotalCount(dsId);
			}
			formula = formula.replaceAll("TOTAL",
					Integer.toString(totalCount));
		}

		// With no datasource item the key becomes -1.
		if (formula.contains("PRIMARYKEY")) {
			if (datasourceItem != null) {
				formula = formula.replaceAll("PRIMARYKEY",
						datasourceItem.getPrimaryKey());
			} else {
				formula = formula.replaceAll("PRIMARYKEY", "-1");
			}
		}

		return FormulasEngine.executeExpression(formula, type);
	}

	/**
	 * Sums one column of a table control in the form. "Items.price" finds the control named
	 * "Items", whose value must be a table value, and adds every cell in its rows whose column
	 * name is "price": cells 2.5 and 4 give 6.5. Returns null for a malformed reference, unknown
	 * name, non-table value or no rows.
	 */
	private Double getTableSum(String formula) {
		Config config = SnappiiApplication.getConfig();
		String[] formulaParts = formula.split("\\.");
		if (formulaParts.length < 2) {
			Timber.e("Invalid formula for sum by table: " + formula);
			return null;
		}
		String tableControlName = formulaParts[0];
		String fieldInTableControlName = formulaParts[1];
		String tableControlId = controlNames.get(tableControlName);
		if (StringUtils.isEmpty(tableControlId)) {
			Timber.e("getTableSum error: can't find table control id with name "
					+ tableControlName);
			return null;
		}
		SValue value = getFormValue().getValueByControlId(tableControlId);
		if (!(value instanceof STableValueBase)) {
			Timber.e("getTableSum error: value for control is not STableInputValue");
			return null;
		}
		STableValueBase tableInput = (STableValueBase) value;
		Control tableControl = config.getControlById(tableControlId);
		List<SFormValue> tableRows = tableInput.getRows();
		if (tableRows.isEmpty()) {
			return null;
		}
		Double sum = 0d;
		for (SFormValue sFormValue : tableRows) {
			for (SValue sValue : sFormValue.getValues()) {
				try {
					String vlControlName = getTableControlName(tableControl,
							sValue.getControlId());
					if (fieldInTableControlName.equals(vlControlName)) {
						String svalueTextValue = sValue.toString();
						sum = sum + Double.parseDouble(svalueTextValue);
					}
				} catch (Exception e) {
					// After a cell fails to parse, sum stays null for the rest of the rows, so the
					// whole formula becomes empty.
					Timber.e(e);
					sum = null;
					break;
				}
			}
		}
		return sum;
	}

	/**
	 * Gives the column name for a cell. For a TableSelectionControl, the mapping whose input field
	 * id equals the cell's control id gives the field id, or "" if none matches. For other tables
	 * it is the cell control's configured name.
	 */
	private String getTableControlName(Control control, String controlId) {
		Config config = SnappiiApplication.getConfig();
		String name = "";
		if (control instanceof TableSelectionControl) {
			TableSelectionControl tableControl = (TableSelectionControl) control;
			for (TableSelectionDataMapping mapping : tableControl.getFields()) {
				if (mapping.getInputFieldId().equals(controlId)) {
					name = mapping.getFieldId();
					break;
				}
			}
		} else {
			name = config.getControlById(controlId).getName();
		}
		return name;
	}

	/**
	 * Resolves "current.x" against item and "parent.x" against its parent item; only the first two
	 * dot segments count. Returns null for a null item, a name without a dot, another prefix or a
	 * missing parent. A missing field gives an empty SValue rather than null.
	 */
	public static DSFormulaValue getFormulaValueFromItem(String var,
			DatasourceItem item) {
		DSFormulaValue value = null;
		if (item != null) {
			String parentOrCurrent = null;
			String realFieldName = var;
			DatasourceItem actualItem = null;
			String[] tempArray = var.split("\\.");
			if (tempArray.length > 1) {
				parentOrCurrent = tempArray[0];
				realFieldName = tempArray[1];
				switch (parentOrCurrent) {
				case "current":
					actualItem = item;
					break;
				case "parent":
					actualItem = item.getParentItem();
					break;
				}
				if (actualItem != null) {
					value = new DSFormulaValue();
					value.fieldName = realFieldName;
					Map<String, SValue> values = actualItem.getValues();
					value.value = values.containsKey(realFieldName) ? values
							.get(realFieldName) : SValue.createEmpty();
					value.item = actualItem;
				}
			}
		}
		return value;
	}

	public void setValueRecalculatedListener(
			OnValueRecalculatedListener valueRecalculatedListener) {
		this.valueRecalculatedListener = valueRecalculatedListener;
	}

	public void setDefaultValueRecalculatedListener(
			OnDefaultValueRecalculatedListener defaultValueRecalculatedListener) {
		this.defaultValueRecalculatedListener = defaultValueRecalculatedListener;
	}

	public void setItemListValueRecalculatedListener(
			OnItemListValueRecalculatedListener itemListValueRecalculatedListener) {
		this.itemListValueRecalculatedListener = itemListValueRecalculatedListener;
	}

	public void setEnableRecalculatedListener(
			OnEnableRecalculatedListener enableRecalculatedListener) {
		this.enableRecalculatedListener = enableRecalculatedListener;
	}

	public void setShowRecalculatedListener(
			OnShowRecalculatedListener showRecalculatedListener) {
		this.showRecalculatedListener = showRecalculatedListener;
	}

	public void setShowListRecalculatedListener(
			OnShowListRecalculatedListener showListRecalculatedListener) {
		this.showListRecalculatedListener = showListRecalculatedListener;
	}

	/**
	 * Sets all six goal listeners at once; passing null clears one.
	 */
	public void setListeners(OnValueRecalculatedListener valueRecalculated,
			OnDefaultValueRecalculatedListener defaultValueRecalculated,
			OnItemListValueRecalculatedListener itemListValueRecalculated,
			OnEnableRecalculatedListener enableRecalculated,
			OnShowRecalculatedListener showRecalculated,
			OnShowListRecalculatedListener showListRecalculated) {
		setValueRecalculatedListener(valueRecalculated);
		setDefaultValueRecalculatedListener(defaultValueRecalculated);
		setItemListValueRecalculatedListener(itemListValueRecalculated);
		setEnableRecalculatedListener(enableRecalculated);
		setShowRecalculatedListener(showRecalculated);
		setShowListRecalculatedListener(showListRecalculated);
	}

	/**
	 * Dispatch-only listener. The tracking listeners extend it and call super, so results still
	 * reach the goal listeners.
	 */
	private class DefaultCalculationListener implements CalculationListener {

		@Override
		public void calculationFinished(Calculation calculation, SValue value) {
			notifyValueRecalculated(calculation, value);
		}
	}

	public SFormValue getFormValue() {
		return this.formValue;
	}

	/**
	 * Replaces the form value that later evaluations read; the calculations themselves are not
	 * rebuilt.
	 */
	public void setFormValue(SFormValue value) {
		this.formValue = value;
	}

	private Collection<Calculation> getIndependentCalculations() {
		Predicate<Calculation> predicate = new IndependentCalculationsPredicate();
		return Collections2.filter(getCalculations(), predicate);
	}

	/**
	 * A calculation counts as independent when fillDependencies added no control ids to it.
	 */
	private class IndependentCalculationsPredicate implements
			Predicate<Calculation> {

		@Override
		public boolean apply(Calculation input) {
			return input != null && input.getDependsOn().isEmpty();
		}

	}

	/**
	 * Matches calculations whose goal is one of the given goals; a null goal never matches.
	 */
	private static class CalculationGoalPredicate<T extends Calculation>
			implements Predicate<T> {

		private final CalculationGoal[] goals;

		CalculationGoalPredicate(CalculationGoal... goals) {
			this.goals = goals;
		}

		@Override
		public boolean apply(T input) {
			return input != null && input.getGoal() != null
					&& ArrayUtils.contains(goals, input.getGoal());
		}
	}

	/**
	 * Assigns the inherited excludedFromCalculationsAfterValueUpdated field; nothing in this class
	 * reads it.
	 */
	public void setExcludedFromCalculationsAfterValueUpdated(
			List<String> excluded) {
		this.excludedFromCalculationsAfterValueUpdated = excluded;
	}

}
