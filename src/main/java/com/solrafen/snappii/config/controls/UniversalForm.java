/*
 * Declares what a form control exposes: submit actions, button visibility, messages, frame type,
 * report sharing options, auto-fill settings and server sort options. Server filtering and PDF
 * settings come in through the extended interfaces. Each nested enum maps the text stored in
 * configuration to a constant through fromValue. Any text that does not match falls back to NONE
 * instead of failing. Implementations must also be Serializable.
 */
package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.SubmitConfirmationSettings;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.utils.ServerSearchConditions;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

@SuppressWarnings("deprecation")
public interface UniversalForm extends Control, PdfForm, ServerFilteredControl, Serializable {

    /**
     * Int counterparts of FrameType: the ordinals of BUTTON_VIEW through FIXED_VIEW are 0 to 3,
     * the same numbers as these values.
     */
    int FRAME_TYPE_BUTTON = 0;
    int FRAME_TYPE_FRAMED = 1;
    int FRAME_TYPE_FULLSCREEN = 2;
    int FRAME_TYPE_FIXED = 3;
    /**
     * The submit button type values are separate from the frame type values, and
     * UniversalFormControl always reports SUBMIT_BUTTON_TYPE_SUBMIT.
     */
    int SUBMIT_BUTTON_TYPE_SUBMIT = 0x010;
    int SUBMIT_BUTTON_TYPE_SAVE = 0x020;

    List<FormAction> getActions();

    /**
     * The implementation merges the given list with the actions it already has rather than
     * replacing them.
     */
    @Deprecated
    void setActions(List<FormAction> value);

    FormAction getEmailAction();

    ActionAfterSubmit getActionAfterSubmit();

    ServerSearchConditions getUpdateActionServerFilter();

    boolean isShowMessages();

    boolean isShowSubmitButton();

    boolean isShowClearButton();

    boolean isShowResetButton();

    boolean isUseInvisibleFormMode();

    Collection<Integer> getConnectedDatasources();

    List<SortOption> getServerSortOptions();

    FormAction getDataSourceAction();

    int getSubmitButtonType();

    @Deprecated
    boolean isCalculator();

    boolean isPercent();

    boolean isSubmitButtonOnEachPage();

    String getSuccessfulSubmitMessage();

    String getSubmitStartedMessage();

    String getSubmitButtonLabel();

    FrameType getFrameType();

    Integer getFreeSubmissionsLimit();

    void setFrameType(FrameType frameType);

    SubmitConfirmationSettings getPopupSettings();

    boolean isEnableFormReportSharing();

    FormReportSharingMode getFormReportSharingMode();

    String getReportDialogText();

    String getBooleanInputForChoiceId();

    boolean isAllowUserChooseFormat();

    AutoFillSettings getAutoFillSettings();

    enum ActionAfterSubmit {
        CLOSE("Close"),
        RESET("Reset"),
        CLEAR("Clear"),
        /**
         * NONE's text is lowercase while the others are capitalized. An input of "None" matches
         * nothing, yet it still ends up as NONE through the fallback.
         */
        NONE("none");

        private final String value;

        ActionAfterSubmit(String newValue) {
            this.value = newValue;
        }

        public String getValue() {
            return this.value;
        }

        /**
         * Scans the constants in declaration order for an exact, case-sensitive match on the
         * stored text. "close", null or any unknown text finds nothing and yields NONE.
         */
        public static ActionAfterSubmit fromValue(String val) {
            for (ActionAfterSubmit aets : ActionAfterSubmit.values()) {
                if (aets.getValue().equals(val)) {
                    return aets;
                }
            }
            return NONE;
        }
    }

    enum FormReportSharingMode {
        ALWAYS("always"),
        SAVE("save"),
        BY_USER_CHOICE("byUser\u0421hoice"),
        BY_INPUT_CHOICE("byInputChoice"),
        SAVE_OPTIONAL_VIEW("saveOptionalView"),
        NONE("none");

        private final String value;

        FormReportSharingMode(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        /**
         * Uses the same lookup as ActionAfterSubmit.fromValue: an exact text match, with NONE
         * returned for unknown or null input.
         */
        public static FormReportSharingMode fromValue(String val) {
            for (FormReportSharingMode arsm : FormReportSharingMode.values()) {
                if (arsm.getValue().equals(val)) {
                    return arsm;
                }
            }
            return NONE;
        }
    }

    @Deprecated
    enum FrameType {
        BUTTON_VIEW,
        FRAMED_VIEW,
        FULLSCREEN_VIEW,
        FIXED_VIEW
    }
}
