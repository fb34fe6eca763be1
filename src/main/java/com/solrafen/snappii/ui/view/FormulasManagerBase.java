/*
 * Base class for evaluating formulas attached to a form's controls. init collects calculations
 * from each control through getCalculationsFor and notes whether any formula refers to the user's
 * location or to submissions. It then orders the calculations so each runs after the controls it
 * depends on. After init, a value update finds the calculations that depend on the changed control
 * id and passes each one, with the listener, to the subclass's recalculate. Every recalculation
 * entry point throws IllegalStateException until init has run, and the two update methods do
 * nothing while the manager is disabled.
 */
package com.solrafen.snappii.ui.view;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.Formula;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public abstract class FormulasManagerBase {

    /**
     * Control ids whose VALUE-goal calculations onValueUpdated skips; other goals for the same ids
     * still run, and onValuesUpdated ignores this list.
     */
    protected List<String> excludedFromCalculationsAfterValueUpdated = new ArrayList<>();
    private List<Control> buttons = new ArrayList<>();
    private List<Calculation> calculations = new ArrayList<>();
    private boolean hasLocations = false;
    private boolean hasSubmissions = false;
    private boolean isInitialized = false;
    private boolean enabled;
    private String key;

    public FormulasManagerBase(Collection<Control> buttons) {
        this.buttons.addAll(buttons);
    }

    /**
     * Copies the buttons, flags and calculations into new lists but shares the Calculation
     * objects; key and the excluded list are not copied.
     */
    public FormulasManagerBase(FormulasManagerBase that) {
        this.buttons.addAll(that.buttons);
        this.enabled = that.enabled;
        this.isInitialized = that.isInitialized;
        this.hasLocations = that.hasLocations;
        this.hasSubmissions = that.hasSubmissions;
        this.calculations.addAll(that.calculations);
    }

    /**
     * Resets every flag and the list first, so calling init again rebuilds everything from the
     * current buttons; a control with no calculations adds nothing.
     */
    protected void init() {
        isInitialized = true;
        hasLocations = false;
        hasSubmissions = false;
        getCalculations().clear();
        for (Control button : buttons) {
            List<? extends Calculation> calculations = getCalculationsFor(button);
            if (calculations == null || calculations.isEmpty()) {
                continue;
            }
            for (Calculation calculation : calculations) {
                findLocationCalculation(calculation);
                findSubmissionsCalculation(calculation);
                fillDependencies(calculation);
            }
            getCalculations().addAll(calculations);
        }
        postprocessCalculations();
    }

    protected List<Calculation> getCalculations() {
        return calculations;
    }

    /**
     * Returns the calculations defined for the given control.
     */
    protected abstract List<? extends Calculation> getCalculationsFor(Control control);

    protected abstract void notifyValueRecalculated(Calculation calculation, SValue value);

    /**
     * Hook for subclasses to fill getDependsOn; left empty, every dependency set is empty, and
     * sortCalculations accepts all calculations in its first pass, ordered by goal.
     */
    protected void fillDependencies(Calculation calculation) {
    }

    protected void findLocationCalculation(Calculation calculation) {
        // Once any formula matches, the flag stays set and later calculations are not checked.
        if (hasLocations) {
            return;
        }

        // A plain substring test on the formula text; StringUtils.contains gives false for null
        // text.
        hasLocations = StringUtils.contains(calculation.getFormula().getFormula(), "<user.location");
    }

    protected void findSubmissionsCalculation(Calculation calculation) {
        if (hasSubmissions) {
            return;
        }

        hasSubmissions = StringUtils.contains(calculation.getFormula().getFormula(), "<submissions");
    }

    /**
     * Returns a new list of the calculations that list controlId among their dependencies, in the
     * current list order, which after init is the sorted order.
     */
    protected List<Calculation> getDependedCalculations(final String controlId) {
        return Lists.newArrayList(Collections2.filter(getCalculations(), new Predicate<Calculation>() {
            @Override
            public boolean apply(Calculation calculation) {
                return calculation.getDependsOn().contains(controlId);
            }
        }));
    }

    protected void postprocessCalculations() {
        List<Calculation> calculations = sortCalculations(getCalculations());

        // sortCalculations returns null when some dependencies cannot be resolved, and the
        // unsorted collected list is then kept.
        if (calculations != null) {
            this.calculations = calculations;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void onValueUpdated(SValue value) {
        // Runs before the enabled check, so an uninitialized manager throws even when disabled.
        checkInitialized();
        if (!enabled) {
            return;
        }

        Iterable<Calculation> allCalculations = getDependedCalculations(value.getControlId());
        Iterable<Calculation> calculations
                = FluentIterable.from(allCalculations).filter(new Predicate<Calculation>() {
            @Override
            public boolean apply(Calculation input) {
                // Example: with "total" in the excluded list, a VALUE calculation for "total" is
                // dropped, but a SHOW calculation for "total" still runs.
                return input != null &&
                        (!excludedFromCalculationsAfterValueUpdated.contains(input.controlId) || !CalculationGoal.VALUE.equals(input.getGoal()));
            }
        }).toList();

        Timber.d("To recalculate " + FluentIterable.from(calculations).size());
        recalculate(FluentIterable.from(calculations).toList());
    }

    public void onValuesUpdated(Collection<SValue> values) {
        checkInitialized();
        if (!enabled) {
            return;
        }

        // A calculation that depends on several of the updated values is added once per value, so
        // it can run more than once; the list is grouped by value, not kept in global sorted
        // order.
        List<Calculation> calculations = new ArrayList<>();
        for (SValue value : values) {
            calculations.addAll(getDependedCalculations(value.getControlId()));
        }

        recalculate(calculations);
    }

    protected List<Control> getButtons() {
        return buttons;
    }

    protected void recalculate(Collection<? extends Calculation> calculationList) {
        checkInitialized();
        for (Calculation calculation : calculationList) {
            Timber.v("Calculate formula: " + calculation.getFormula());
            recalculate(calculation, getCalculationListener());
        }
    }

    /**
     * Listener for calculation results
     */
    protected abstract CalculationListener getCalculationListener();

    protected abstract void recalculate(Calculation calculation, CalculationListener listener);

    public void recalculateAll() {
        checkInitialized();
        recalculate(getCalculations());
    }

    public void recalculateAllLocation() {
        checkInitialized();
        // Uses the same substring test as findLocationCalculation, applied to a filtered view of
        // the current list.
        recalculate(Collections2.filter(getCalculations(), new Predicate<Calculation>() {
            @Override
            public boolean apply(Calculation calculation) {
                return StringUtils.contains(calculation.getFormula().getFormula(), "<user.location");
            }
        }));
    }

    public void recalculateAllSubmissions() {
        checkInitialized();
        recalculate(Collections2.filter(getCalculations(), calculation -> StringUtils.contains(calculation.getFormula().getFormula(), "<submissions")));
    }

    /**
     * Returns a value only when the result is "true" or "false", ignoring case, with the inversion
     * applied to it. Any other text, including null, gives false whatever the inversion. Example:
     * "TRUE" with an inverted formula gives false, and "yes" gives false.
     */
    protected Boolean getBooleanFormulaResult(String result, Formula formula) {
        boolean boolResult = false;
        if ("false".equalsIgnoreCase(result) || "true".equalsIgnoreCase(result)) {
            boolResult = Boolean.valueOf(result);
            if (formula.isInverted()) {
                boolResult = !boolResult;
            }
        }
        return boolResult;
    }

    /**
     * Orders calculations in repeated passes. The ids of all non-CalculatedField buttons start as
     * resolved. Each pass moves every calculation whose dependencies are all resolved into the
     * output and marks its own control id as resolved. Example: if A depends on field x and B
     * depends on A's control, A is taken in pass one; B is taken in the same pass when it comes
     * after A, or in pass two when it comes before.
     */
    protected List<Calculation> sortCalculations(List<Calculation> calculations) {
        List<Calculation> sorted = new LinkedList<Calculation>();
        List<Calculation> busy = new LinkedList<>();
        Set<String> acceptedListIds = new HashSet<>();
        busy.addAll(calculations);
        // Sorts by the declaration order of the goals, from DEFAULT_VALUE to SHOW_LIST;
        // Collections.sort is stable, so calculations with the same goal keep their collected
        // order.
        Collections.sort(busy, new CalculationsSequenceComparator());
        for (Control button : buttons) {
            if (!(button instanceof CalculatedField)) {
                acceptedListIds.add(button.getControlId());
            }
        }

        // If a pass adds nothing, the size is unchanged and the method returns null. The first
        // comparison, against Integer.MAX_VALUE, never matches.
        int size = Integer.MAX_VALUE;
        while (!busy.isEmpty()) {
            Iterator<Calculation> iterator = busy.iterator();
            while (iterator.hasNext()) {
                Calculation calculation = iterator.next();
                if (acceptedListIds.containsAll(calculation.getDependsOn())) {
                    sorted.add(calculation);
                    acceptedListIds.add(calculation.getControlId());
                    iterator.remove();
                }
            }

            if (size == sorted.size()) {
                Timber.e("Some formulas has unresolved dependencies");
                return null;
            }
            size = sorted.size();
        }

        return sorted;
    }

    /**
     * Looks the id up in the application config first, then falls back to the first button with
     * that id, or null if neither has it.
     */
    protected Control getControl(String controlId) {
        Control control = SnappiiApplication.getConfig().getControlById(controlId);
        if (control == null) {
            Timber.d("Fake control controlId = " + controlId);
            control = FluentIterable.from(getButtons()).filter(new Predicate<Control>() {
                @Override
                public boolean apply(Control input) {
                    return controlId.equals(input.getControlId());
                }
            }).first().orNull();
        }
        return control;
    }

    private void checkInitialized() {
        if(!isInitialized) {
            throw new IllegalStateException("Formulas manager is not initialized");
        }
    }

    public boolean needLocationPermission() {
        return hasLocations;
    }

    public boolean containsSubmissions() {
        return hasSubmissions;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public enum CalculationGoal {
        DEFAULT_VALUE,
        VALUE,
        ITEM_LIST_VALUE,
        ENABLE,
        SHOW,
        SHOW_LIST
    }

    /**
     * One formula evaluated for one control and goal; dependsOn holds the ids of controls whose
     * values feed it, and childId is an optional second target.
     */
    public static class Calculation {
        private String controlId;
        private String childId;
        private CalculationGoal goal;
        private Formula formula;
        private Set<String> dependsOn = new HashSet<>();

        public Set<String> getDependsOn() {
            return dependsOn;
        }

        public void setControlId(String controlId) {
            this.controlId = controlId;
        }

        public String getControlId() {
            return controlId;
        }

        public void setGoal(CalculationGoal goal) {
            this.goal = goal;
        }

        public CalculationGoal getGoal() {
            return goal;
        }

        public void setFormula(Formula formula) {
            this.formula = formula;
        }

        public Formula getFormula() {
            return formula;
        }

        public void setChildId(String childId) {
            this.childId = childId;
        }

        public String getChildId() {
            return childId;
        }

    }

    private static class CalculationsSequenceComparator implements Comparator<Calculation> {

        @Override
        public int compare(Calculation calculation, Calculation calculation2) {

            // Compares goals by enum order; a calculation with a null goal would throw a
            // NullPointerException here.
            return calculation.getGoal().compareTo(calculation2.getGoal());
        }

    }

    public interface CalculationListener {
        void calculationFinished(Calculation calculation, SValue formulaResult);
    }

}
