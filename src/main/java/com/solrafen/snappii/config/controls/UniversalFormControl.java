/*
 * A concrete form control whose settings Gson fills from JSON, using @SerializedName where a JSON
 * key differs from the field name. All other fields have setters. Actions are kept in one list,
 * and the typed lookups, the setActions merge and getConnectedDatasources all scan it. For server
 * filtering, the class combines two optional sources: the update-action search conditions and the
 * auto-fill filter options. Values are pushed to both, merged when read, and the filter counts as
 * ready only when each source that is present is ready.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.FormActionParser;
import com.solrafen.snappii.config.SubmitConfirmationSettings;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.ParsingUtils;
import com.solrafen.snappii.utils.ServerSearchConditions;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UniversalFormControl extends SnappiiButton implements AvailableForSubscribers, UniversalForm {

    /**
     * There is no default, so getActionAfterSubmit returns null until JSON or the setter supplies
     * a value.
     */
    @SerializedName("actionAfterSubmit")
    private ActionAfterSubmit actionAfterSubmit;

    @SerializedName("actions")
    private List<FormAction> actions;

    @SerializedName("autoFillOptions")
    private AutoFillSettings autoFillSettings;

    /**
     * Both filter sources start non-null, but their setters accept null, which is why every filter
     * method below checks for it.
     */
    @SerializedName("listSearchOptions")
    private ServerSearchConditions updateActionServerFilter = new ServerSearchConditions();

    /**
     * The whole conditions object is kept, and getServerSortOptions exposes only its option list.
     */
    @SerializedName("listSortOptions")
    private ParsingUtils.ServerSortConditions updateActionServerSort = new ParsingUtils.ServerSortConditions();

    @SerializedName("showPercentComplete")
    private boolean isPercent;

    /**
     * False after the no-arg constructor and true after the copy constructor.
     */
    @SerializedName("showSubmitButtonOnEachPage")
    private boolean isSubmitButtonOnEachPage;
    private boolean showMessages;
    private boolean useInvisibleFormMode;
    private boolean showSubmitButton;
    private boolean showClearButton;
    private boolean showResetButton;
    private boolean isCalculator;

    /**
     * Defaults to the button view and changes only through setFrameType.
     */
    private FrameType frameType = FrameType.BUTTON_VIEW;

    private boolean enableFormReportSharing = false;

    @SerializedName("formReportSharingMode")
    private FormReportSharingMode formReportSharingMode = FormReportSharingMode.NONE;

    private String reportDialogText = "";

    private String booleanInputForChoiceId = "";

    private boolean allowUserChooseFormat = false;

    /**
     * Null until set, and boxed so that an absent value stays distinct from 0.
     */
    private Integer freeSubmissionsLimit;

    private String successfulSubmitMessage = "";

    private String submitStartedMessage = "";

    private String submitButtonLabel = "";

    private SubmitConfirmationSettings popupSettings;

    private String pdfTemplate;

    private boolean viewAsPdf;
    private boolean availableForSubscribers = false;

    /**
     * Starts with an empty, mutable list, so a fresh instance has no null action list.
     */
    public UniversalFormControl() {
        this.actions = new ArrayList<>();
    }

    public UniversalFormControl(SnappiiButton control) {
        super(control);
        // Unlike the no-arg constructor, this one shows the submit button on each page by default.
        isSubmitButtonOnEachPage = true;
        actions = new ArrayList<>();
    }

    @Override
    public int getControlViewType() {
        // Always 0, whatever the form's settings.
        return 0;
    }

    @Override
    public List<FormAction> getActions() {
        return actions;
    }

    @Override
    public FormAction getDataSourceAction() {
        // Returns the first action in list order whose type is "submitByDatasource", or null when
        // none matches. The literal comes first, so an action with a null type simply fails to
        // match.
        for (FormAction action : actions) {
            if ("submitByDatasource".equals(action.getActionType())) {
                return action;
            }
        }
        return null;
    }

    @Override
    public FormAction getEmailAction() {
        // Uses the same first-match scan as getDataSourceAction, but for the "email" type.
        for (FormAction action : actions) {
            if ("email".equals(action.getActionType())) {
                return action;
            }
        }
        return null;
    }

    @Override
    public void setActions(List<FormAction> value) {
        // Keeps the existing actions rather than replacing them. The new values come first, then
        // the current ones, so current [A] with value [B] gives [B, A] before
        // FormActionParser.removeDoubleAction prunes the combined list. Because a new list is
        // built, a list obtained earlier from getActions is left unchanged. A null value throws in
        // addAll.
        ArrayList<FormAction> newactions = new ArrayList<>();
        newactions.addAll(value);
        newactions.addAll(actions);
        FormActionParser.removeDoubleAction(newactions);
        actions = newactions;
    }

    @Override
    public ServerSearchConditions getUpdateActionServerFilter() {
        return updateActionServerFilter;
    }

    @Override
    public boolean isShowMessages() {
        return showMessages;
    }

    public void setShowMessages(boolean showMessages) {
        this.showMessages = showMessages;
    }

    @Override
    public boolean isUseInvisibleFormMode() {
        return useInvisibleFormMode;
    }

    public void setUseInvisibleFormMode(boolean useInvisibleFormMode) {
        this.useInvisibleFormMode = useInvisibleFormMode;
    }

    @Override
    public boolean isPercent() {
        return this.isPercent;
    }

    public void setPercent(boolean percent) {
        this.isPercent = percent;
    }

    @Override
    public boolean isSubmitButtonOnEachPage() {
        return this.isSubmitButtonOnEachPage;
    }

    public void setSubmitButtonOnEachPage(boolean submitButtonOnEachPage) {
        this.isSubmitButtonOnEachPage = submitButtonOnEachPage;
    }

    @Override
    public boolean isCalculator() {
        return isCalculator;
    }

    public void setCalculator(boolean calculator) {
        isCalculator = calculator;
    }

    @Override
    public FrameType getFrameType() {
        return frameType;
    }

    @Override
    public void setFrameType(FrameType frameType) {
        this.frameType = frameType;
    }

    @Override
    public List<SortOption> getServerSortOptions() {
        // Returns the list held inside the sort conditions itself, not a copy.
        return updateActionServerSort.serverSortOptions;
    }

    public void setServerSortOptions(ParsingUtils.ServerSortConditions options) {
        this.updateActionServerSort = options;
    }

    public void setServerSearchCondition(ServerSearchConditions value) {
        this.updateActionServerFilter = value;
    }

    @Override
    public boolean isEnableFormReportSharing() {
        return enableFormReportSharing;
    }

    public void setEnableFormReportSharing(boolean enableFormReportSharing) {
        this.enableFormReportSharing = enableFormReportSharing;
    }

    @Override
    public FormReportSharingMode getFormReportSharingMode() {
        return formReportSharingMode;
    }

    public void setFormReportSharingMode(FormReportSharingMode formReportSharingMode) {
        this.formReportSharingMode = formReportSharingMode;
    }

    @Override
    public String getReportDialogText() {
        return reportDialogText;
    }

    public void setReportDialogText(String reportDialogText) {
        this.reportDialogText = reportDialogText;
    }

    @Override
    public String getBooleanInputForChoiceId() {
        return booleanInputForChoiceId;
    }

    public void setBooleanInputForChoiceId(String booleanInputForChoiceId) {
        this.booleanInputForChoiceId = booleanInputForChoiceId;
    }

    @Override
    public boolean isAllowUserChooseFormat() {
        return allowUserChooseFormat;
    }

    public void setAllowUserChooseFormat(boolean allowUserChooseFormat) {
        this.allowUserChooseFormat = allowUserChooseFormat;
    }

    @Override
    public AutoFillSettings getAutoFillSettings() {
        return autoFillSettings;
    }

    public void setAutoFillSettings(AutoFillSettings autoFillSettings) {
        this.autoFillSettings = autoFillSettings;
    }

    @Override
    public boolean isShowSubmitButton() {
        return showSubmitButton;
    }

    public void setShowSubmitButton(boolean showSubmitButton) {
        this.showSubmitButton = showSubmitButton;
    }

    @Override
    public boolean isShowClearButton() {
        return showClearButton;
    }

    public void setShowClearButton(boolean showClearButton) {
        this.showClearButton = showClearButton;
    }

    @Override
    public boolean isShowResetButton() {
        return showResetButton;
    }

    public void setShowResetButton(boolean showResetButton) {
        this.showResetButton = showResetButton;
    }

    @Override
    public ActionAfterSubmit getActionAfterSubmit() {
        return actionAfterSubmit;
    }

    public void setActionAfterSubmit(ActionAfterSubmit actionAfterSubmit) {
        this.actionAfterSubmit = actionAfterSubmit;
    }

    @Override
    public void setFilterValues(HashMap<String, SValue> values, String formName) {
        // Pushes the same values for the form to both filter sources, skipping any source that is
        // null.
        if (updateActionServerFilter != null) {
            updateActionServerFilter.setSearchFilterValues(values, formName);
        }
        if (autoFillSettings != null) {
            autoFillSettings.getFilterOptions().setSearchFilterValues(values, formName);
        }
    }

    @Override
    public HashMap<String, SValue> getFilterValues(String formName) {
        // Returns null only when neither source has values for this form, whether that source is
        // absent or returns null.
        if ((autoFillSettings == null || autoFillSettings.getFilterOptions().getSearchFilterValues(formName) == null)
                && (updateActionServerFilter == null || updateActionServerFilter.getSearchFilterValues(formName) == null)) {
            return null;
        }
        // Auto-fill values are added first, so for a key held by both sources the server filter's
        // value wins. For example, if both hold "city", the server filter's value is kept.
        HashMap<String, SValue> result = new HashMap<>();
        if (autoFillSettings != null) {
            result.putAll(autoFillSettings.getFilterOptions().getSearchFilterValues(formName));
        }
        if (updateActionServerFilter != null) {
            result.putAll(updateActionServerFilter.getSearchFilterValues(formName));
        }
        return result;
    }

    @Override
    public List<String> getFilterVariables() {
        // Server filter variables come before the auto-fill ones. The ArrayList keeps duplicates
        // when both sources use the same variable.
        ArrayList<String> result = new ArrayList<>();
        if (updateActionServerFilter != null) {
            result.addAll(updateActionServerFilter.getVariables());
        }
        if (autoFillSettings != null) {
            result.addAll(autoFillSettings.getFilterOptions().getVariables());
        }
        return result;
    }

    @Override
    public boolean isFilterReady(String formName) {
        // A missing source counts as ready, so with neither source present the result is true.
        // Otherwise, every present source must report ready for this form.
        return (getAutoFillSettings() == null || getAutoFillSettings().getFilterOptions().isFilterReady(formName)) &&
                (getUpdateActionServerFilter() == null || getUpdateActionServerFilter().isFilterReady(formName));
    }

    @Override
    public void clearFilterValues() {
        // A source is cleared only when it currently holds values, which is checked with the
        // form-independent getSearchFilterValues.
        if (updateActionServerFilter != null && updateActionServerFilter.getSearchFilterValues() != null) {
            updateActionServerFilter.clearValues();
        }
        if (autoFillSettings != null && autoFillSettings.getFilterOptions().getSearchFilterValues() != null) {
            autoFillSettings.getFilterOptions().clearValues();
        }
    }

    @Override
    public String getSuccessfulSubmitMessage() {
        return successfulSubmitMessage;
    }

    public void setSuccessfulSubmitMessage(String successfulSubmitMessage) {
        this.successfulSubmitMessage = successfulSubmitMessage;
    }

    @Override
    public String getSubmitStartedMessage() {
        return submitStartedMessage;
    }

    public void setSubmitStartedMessage(String submitStartedMessage) {
        this.submitStartedMessage = submitStartedMessage;
    }

    @Override
    public String getSubmitButtonLabel() {
        return submitButtonLabel;
    }

    public void setSubmitButtonLabel(String submitButtonLabel) {
        this.submitButtonLabel = submitButtonLabel;
    }

    @Override
    public Collection<Integer> getConnectedDatasources() {
        List<FormAction> list = getActions();
        // The set drops repeated ids, so three UPDATE actions on data sources 5, 5 and 7 give {5,
        // 7}. Null entries, non-data-source actions and other submission types are skipped, and
        // the set's order is unspecified.
        Set<Integer> connectedDataSources = new HashSet<>();

        for (FormAction action : list) {
            if (action != null && action.isDataSourceAction() && action.getSubmissionType() == DataSourceEnums.SubmissionType.UPDATE) {
                connectedDataSources.add(action.getDataSourceId());
            }
        }
        return connectedDataSources;
    }

    @Override
    public SubmitConfirmationSettings getPopupSettings() {
        return popupSettings;
    }

    @Override
    public Integer getFreeSubmissionsLimit() {
        return freeSubmissionsLimit;
    }

    public void setPopupSettings(SubmitConfirmationSettings popupSettings) {
        this.popupSettings = popupSettings;
    }

    public void setPdfTemplate(String pdfTemplate) {
        this.pdfTemplate = pdfTemplate;
    }

    public void setViewAsPdf(boolean viewAsPdf) {
        this.viewAsPdf = viewAsPdf;
    }

    @Override
    public boolean isViewAsPdf() {
        return viewAsPdf;
    }

    @Override
    public String getPdfTemplate() {
        return pdfTemplate;
    }

    /**
     * Writes the availableForSubscribers field, which isAvailableForSubscribersOnly reads.
     */
    public void setAvailableForSubscribersOnly(boolean availableForSubscribersOnly) {
        this.availableForSubscribers = availableForSubscribersOnly;
    }

    @Override
    public boolean isAvailableForSubscribersOnly() {
        return availableForSubscribers;
    }

    public void setFreeSubmissionsLimit(Integer freeSubmissionsLimit) {
        this.freeSubmissionsLimit = freeSubmissionsLimit;
    }

    @Override
    public int getSubmitButtonType() {
        // Constant whatever the state, so SUBMIT_BUTTON_TYPE_SAVE is never returned here.
        return SUBMIT_BUTTON_TYPE_SUBMIT;
    }

}
