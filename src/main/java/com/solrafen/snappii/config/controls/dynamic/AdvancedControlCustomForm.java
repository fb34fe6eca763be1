/*
 * Presents an existing form from the config as the add or edit form of an advanced control.
 * getControl looks up the target form by its stored id and keeps it, and nearly every getter then
 * forwards to that form, so getControl must run before any forwarded getter or those getters fail
 * on a null target. The action list is replaced by a single data-source action, built lazily from
 * the advanced control and the submission type. Frame, sharing, after-submit and report settings
 * are fixed instead of forwarded, and replacing the actions is refused.
 */
package com.solrafen.snappii.config.controls.dynamic;

import com.solrafen.snappii.config.AdvancedControlAction;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.SubmitConfirmationSettings;
import com.solrafen.snappii.config.UserTypeSettings;
import com.solrafen.snappii.config.controls.AdSettings;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.AutoFillSettings;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.Formula;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.config.themes.ButtonTheme;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.ServerSearchConditions;
import com.solrafen.snappii.values.SValue;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AdvancedControlCustomForm implements UniversalForm, DynamicControl {
    /**
     * Built on first use by getActions or getDataSourceAction and reused afterwards; neither
     * constructor sets it.
     */
    private FormAction formAction;
    /**
     * Target form, assigned only in getControl and null until then.
     */
    private UniversalForm wrappedForm;

    /**
     * The transient modifier keeps this field out of serialization, and the no-argument
     * constructor leaves it null. The action built in initDataSourceAction therefore depends on an
     * instance made by the three-argument constructor.
     */
    private transient AdvancedControl advancedControl;
    /**
     * Id that getControl looks up in the config to find the form being wrapped.
     */
    private String formId;
    private DataSourceEnums.SubmissionType submissionType;

    public AdvancedControlCustomForm(AdvancedControl advancedControl, String formId, DataSourceEnums.SubmissionType submissionType) {
        this.advancedControl = advancedControl;
        this.formId = formId;
        this.submissionType = submissionType;
    }

    /**
     * Leaves formId, submissionType and advancedControl null.
     */
    public AdvancedControlCustomForm() {
    }

    /**
     * Passes 1 when the submission type is ADD and 2 for any other value, including a null type.
     */
    private void initDataSourceAction() {
        formAction = AdvancedControlAction.from(advancedControl, submissionType == DataSourceEnums.SubmissionType.ADD ?
                1 : 2);
    }

    @Override
    public SnappiiFrame getFrame() {
        return wrappedForm.getFrame();
    }

    @Override
    public String getImageUrl() {
        return wrappedForm.getImageUrl();
    }

    @Override
    public String getTitle() {
        return wrappedForm.getTitle();
    }

    @Override
    public String getControlId() {
        return wrappedForm.getControlId();
    }

    @Override
    public String getCustomFontName() {
        return wrappedForm.getCustomFontName();
    }

    @Override
    public String getCustomFontStyle() {
        return wrappedForm.getCustomFontStyle();
    }

    @Override
    public String getName() {
        return wrappedForm.getName();
    }

    @Override
    public UserTypeSettings getAllowedUserTypes() {
        return wrappedForm.getAllowedUserTypes();
    }

    @Override
    public ControlType getControlType() {
        return wrappedForm.getControlType();
    }

    @Override
    public List<Control> getControls() {
        return wrappedForm.getControls();
    }

    @Override
    public AdSettings getAdSettings() {
        return wrappedForm.getAdSettings();
    }

    @Override
    public String getControlTypeConfig() {
        return wrappedForm.getControlTypeConfig();
    }

    @Override
    public String getLabel() {
        return wrappedForm.getLabel();
    }

    @Override
    @Deprecated
    public Control.ControlView getControlView() {
        return wrappedForm.getControlView();
    }

    @Override
    public Formula getEnablingFormula() {
        return wrappedForm.getEnablingFormula();
    }

    @Override
    public Formula getViewingFormula() {
        return wrappedForm.getViewingFormula();
    }

    @Override
    public String getTableInputId() {
        return wrappedForm.getTableInputId();
    }

    @Override
    public boolean isSharingEnabled() {
        return wrappedForm.isSharingEnabled();
    }

    @Override
    public boolean isAutoMoveIfHidden() {
        return wrappedForm.isAutoMoveIfHidden();
    }

    @Override
    public boolean isControlContainer() {
        return wrappedForm.isControlContainer();
    }

    @Override
    public Control getWrappedControl() {
        return wrappedForm.getWrappedControl();
    }

    @Override
    public String getLinkedControlId() {
        return wrappedForm.getLinkedControlId();
    }

    @Override
    public ButtonTheme getTheme() {
        return wrappedForm.getTheme();
    }

    @Override
    public Control getControlByControlId(String controlId) {
        return wrappedForm.getControlByControlId(controlId);
    }

    @Override
    public List<SnappiiPage> getPages() {
        return wrappedForm.getPages();
    }

    /**
     * Returns a one-element list holding the lazily built data-source action; the wrapped form's
     * own actions are not consulted.
     */
    @Override
    public List<FormAction> getActions() {
        if (formAction == null) {
            initDataSourceAction();
        }
        return Collections.singletonList(formAction);
    }

    @Override
    public FormAction getDataSourceAction() {
        if (formAction == null) {
            initDataSourceAction();
        }
        return formAction;
    }

    /**
     * Throws, because the action list comes from the advanced control and cannot be replaced.
     */
    @Override
    public @Deprecated void setActions(List<FormAction> actions) {
        throw new UnsupportedOperationException("Can't rewrite actions in wrapper");
    }

    @Override
    public boolean isPercent() {
        return wrappedForm.isPercent();
    }

    @Override
    public boolean isSubmitButtonOnEachPage() {
        return wrappedForm.isSubmitButtonOnEachPage();
    }

    /**
     * Fixed value instead of forwarding. AdvancedControlDefaultForm returns the same value, while
     * the detail wrapper returns 2.
     */
    @Override
    public int getControlViewType() {
        return 1;
    }

    /**
     * Frame type is pinned to full screen whatever the wrapped form says, and setFrameType below
     * discards its argument to keep it that way.
     */
    @Override
    public FrameType getFrameType() {
        return FrameType.FULLSCREEN_VIEW;
    }

    @Override
    public void setFrameType(FrameType frameType) {
        // it will be always fullscreen
    }

    /**
     * Report sharing is off for the wrapper regardless of the wrapped form's settings.
     */
    @Override
    public FormReportSharingMode getFormReportSharingMode() {
        return FormReportSharingMode.NONE;
    }

    @Override
    public boolean isEnableFormReportSharing() {
        return false;
    }

    @Override
    public boolean isShowSubmitButton() {
        return wrappedForm.isShowSubmitButton();
    }

    @Override
    public boolean isShowClearButton() {
        return wrappedForm.isShowClearButton();
    }

    @Override
    public boolean isShowResetButton() {
        return wrappedForm.isShowResetButton();
    }

    /**
     * After a submit the wrapper always closes, instead of following the wrapped form's choice.
     */
    @Override
    public ActionAfterSubmit getActionAfterSubmit() {
        return ActionAfterSubmit.CLOSE;
    }

    @Override
    public String getSuccessfulSubmitMessage() {
        return wrappedForm.getSuccessfulSubmitMessage();
    }

    @Override
    public String getSubmitStartedMessage() {
        return wrappedForm.getSubmitStartedMessage();
    }

    @Override
    public String getSubmitButtonLabel() {
        return wrappedForm.getSubmitButtonLabel();
    }

    /**
     * No confirmation popup settings, update filter or calculator mode are reported for the
     * wrapper; these return null or false instead of forwarding.
     */
    @Override
    public SubmitConfirmationSettings getPopupSettings() {
        return null;
    }

    @Override
    public ServerSearchConditions getUpdateActionServerFilter() {
        return null;
    }

    @Override
    public boolean isCalculator() {
        return false;
    }

    @Override
    public Collection<Integer> getConnectedDatasources() {
        return wrappedForm.getConnectedDatasources();
    }

    @Override
    public Integer getFreeSubmissionsLimit() {
        return wrappedForm.getFreeSubmissionsLimit();
    }

    /**
     * Filter state lives in the wrapped form. Setting, reading and clearing filter values all go
     * straight through, so this state is shared with anything else holding that form.
     */
    @Override
    public void setFilterValues(HashMap<String, SValue> currentControlValues, String customFilterName) {
        wrappedForm.setFilterValues(currentControlValues, customFilterName);
    }

    @Override
    public HashMap<String, SValue> getFilterValues(String customFilterName) {
        return wrappedForm.getFilterValues(customFilterName);
    }

    @Override
    public List<String> getFilterVariables() {
        return wrappedForm.getFilterVariables();
    }

    @Override
    public boolean isFilterReady(String customFilterName) {
        return wrappedForm.isFilterReady(customFilterName);
    }

    @Override
    public void clearFilterValues() {
        wrappedForm.clearFilterValues();
    }

    /**
     * Looks the form up by formId on every call, replaces the stored target, then returns this
     * wrapper so callers get the overrides above. The looked-up control must implement
     * UniversalForm or the cast throws ClassCastException; if the lookup yields null, the target
     * becomes null.
     */
    @Override
    public Control getControl(Config config) {
        wrappedForm = (UniversalForm) config.getControlById(formId);
        return this;
    }

    @Override
    public boolean isViewAsPdf() {
        return wrappedForm.isViewAsPdf();
    }

    @Override
    public String getPdfTemplate() {
        return wrappedForm.getPdfTemplate();
    }

    /**
     * Email action, auto-fill settings and server sort options are reported as null, and the
     * report dialog text and boolean choice id as empty, regardless of the wrapped form.
     */
    @Override
    public FormAction getEmailAction() {
        return null;
    }

    @Override
    public AutoFillSettings getAutoFillSettings() {
        return null;
    }

    @Override
    public String getReportDialogText() {
        return "";
    }

    @Override
    public boolean isAllowUserChooseFormat() {
        return false;
    }

    @Override
    public boolean isShowMessages() {
        return false;
    }

    @Override
    public boolean isUseInvisibleFormMode() {
        return false;
    }

    @Override
    public String getBooleanInputForChoiceId() {
        return "";
    }

    @Override
    public List<SortOption> getServerSortOptions() {
        return null;
    }

    /**
     * Fixed submit button type; the default form returns 32 instead.
     */
    @Override
    public int getSubmitButtonType() {
        return 16;
    }
}
