/*
 * Supplies fallback answers for many UniversalForm methods, so a dynamically built form overrides
 * only what differs. Most lookups return null, false or an empty string. Setters do nothing, so
 * state written through them is never read back. The control view is derived from
 * getControlViewType, which the subclass provides.
 */
package com.solrafen.snappii.config.controls.dynamic;

import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.SubmitConfirmationSettings;
import com.solrafen.snappii.config.UserTypeSettings;
import com.solrafen.snappii.config.controls.AdSettings;
import com.solrafen.snappii.config.controls.AutoFillSettings;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.Formula;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.values.SValue;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Callers of a subclass must accept null from most object-valued getters here, such as
 * getServerSortOptions, getPopupSettings, getAdSettings and getConnectedDatasources.
 */
public abstract class BaseDynamicUniversalForm implements UniversalForm {
    @Override
    public String getPdfTemplate() {
        return null;
    }

    /**
     * Name, image URL, title and control type config default to an empty string, while label,
     * fonts and messages default to null, so callers must handle the two cases differently.
     */
    @Override
    public String getName() {
        return "";
    }

    @Override
    public boolean isPercent() {
        return false;
    }

    @Override
    public String getSubmitButtonLabel() {
        return null;
    }

    @Override
    public int getSubmitButtonType() {
        // Default submit button type; every subclass that does not override it returns 16.
        return 16;
    }

    @Override
    public List<SortOption> getServerSortOptions() {
        return null;
    }

    @Override
    public Control.ControlView getControlView() {
        // Example: a view type of 0 yields TAB and 2 yields DETAIL_VIEW. Any number other than 0
        // or 2 yields BUTTON, including ListInputAddEditForm's 1.
        switch (getControlViewType()) {
            case 0: return Control.ControlView.TAB;
            case 1: return Control.ControlView.BUTTON;
            case 2: return Control.ControlView.DETAIL_VIEW;
            default: return Control.ControlView.BUTTON;
        }
    }

    @Override
    public Formula getEnablingFormula() {
        return null;
    }

    @Override
    public Formula getViewingFormula() {
        return null;
    }

    @Override
    public boolean isShowResetButton() {
        return false;
    }

    @Override
    public boolean isShowClearButton() {
        return false;
    }

    @Override
    public boolean isSubmitButtonOnEachPage() {
        return false;
    }

    @Override
    public SubmitConfirmationSettings getPopupSettings() {
        return null;
    }

    @Override
    public boolean isCalculator() {
        return false;
    }

    @Override
    public boolean isUseInvisibleFormMode() {
        return false;
    }

    @Override
    public ActionAfterSubmit getActionAfterSubmit() {
        return null;
    }

    @Override
    public boolean isShowSubmitButton() {
        return false;
    }

    @Override
    public Collection<Integer> getConnectedDatasources() {
        return null;
    }

    @Override
    public HashMap<String, SValue> getFilterValues(String filterName) {
        return null;
    }

    @Override
    public boolean isFilterReady(String filterName) {
        // No filter is ever ready, consistent with setFilterValues discarding its input and
        // getFilterValues returning null.
        return false;
    }

    /**
     * Discards the values; nothing here keeps filter state.
     */
    @Override
    public void setFilterValues(HashMap<String, SValue> filterValues, String filterName) {
    }

    @Override
    public void clearFilterValues() {
    }

    @Override
    public boolean isEnableFormReportSharing() {
        return false;
    }

    @Override
    public String getReportDialogText() {
        return null;
    }

    @Override
    public AdSettings getAdSettings() {
        return null;
    }

    @Override
    public AutoFillSettings getAutoFillSettings() {
        return null;
    }

    @Override
    public String getImageUrl() {
        return "";
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public String getBooleanInputForChoiceId() {
        return null;
    }

    @Override
    public String getCustomFontName() {
        return null;
    }

    @Override
    public String getCustomFontStyle() {
        return null;
    }

    @Override
    public UserTypeSettings getAllowedUserTypes() {
        // Open to all user types by default, while most other defaults here switch a feature off.
        return UserTypeSettings.ALL;
    }

    @Override
    @Deprecated
    public void setActions(List<FormAction> actions) {

    }

    @Override
    public List<FormAction> getActions() {
        // An empty immutable list rather than null, so callers can iterate without a null check
        // but cannot add to it.
        return Collections.emptyList();
    }

    @Override
    public FormAction getEmailAction() {
        return null;
    }

    @Override
    public FormAction getDataSourceAction() {
        return null;
    }

    @Override
    public boolean isShowMessages() {
        return false;
    }

    @Override
    public String getSuccessfulSubmitMessage() {
        return null;
    }

    @Override
    public String getSubmitStartedMessage() {
        return null;
    }

    @Override
    public boolean isAutoMoveIfHidden() {
        return false;
    }

    @Override
    public FormReportSharingMode getFormReportSharingMode() {
        // NONE agrees with isEnableFormReportSharing returning false.
        return FormReportSharingMode.NONE;
    }

    @Override
    public Integer getFreeSubmissionsLimit() {
        return null;
    }

    @Override
    public String getTableInputId() {
        return null;
    }

    @Override
    public String getTitle() {
        return "";
    }

    /**
     * Ignored, so getFrameType below stays null even after a frame type is set.
     */
    @Override
    public void setFrameType(FrameType frameType) {

    }

    @Override
    public FrameType getFrameType() {
        return null;
    }

    @Override
    public List<String> getFilterVariables() {
        return null;
    }

    @Override
    public boolean isControlContainer() {
        return false;
    }

    @Override
    public Control getWrappedControl() {
        return null;
    }

    /**
     * ListInputAddEditForm overrides getPages but not this, so its getControls still returns null.
     */
    @Override
    public List<Control> getControls() {
        return null;
    }

    @Override
    public List<SnappiiPage> getPages() {
        return null;
    }

    @Override
    public boolean isSharingEnabled() {
        return false;
    }

    @Override
    public String getLinkedControlId() {
        return null;
    }

    @Override
    public String getControlTypeConfig() {
        return "";
    }

    @Override
    public boolean isViewAsPdf() {
        // PDF viewing and letting the user choose a format both stay off unless overridden.
        return false;
    }

    @Override
    public boolean isAllowUserChooseFormat() {
        return false;
    }
}
