/*
 * Builds the full-screen add or edit form for a list input such as a card or address input. The
 * constructor stores the advanced control, the input, the submission type and the control id, then
 * runs init. init takes the input's controls and, for card and address inputs, adds one submit
 * action for the chosen submission type. The form shows those controls on a single page titled
 * after the input, submits through that first action, and closes afterwards.
 */
package com.solrafen.snappii.config.controls.dynamic;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedControlAction;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.AbstractListInput;
import com.solrafen.snappii.config.controls.AddressInput;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.CardInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.config.themes.ButtonTheme;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.ServerSearchConditions;
import com.solrafen.snappii.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListInputAddEditForm extends BaseDynamicUniversalForm implements DynamicControl {
    private List<Control> controls;
    private SnappiiFrame frame;
    private List<FormAction> actions = new ArrayList<>();
    /**
     * Transient, so it is left out of serialization; it is read only by init while the constructor
     * runs.
     */
    private transient AdvancedControl advancedControl;
    private AbstractListInput control;
    private DataSourceEnums.SubmissionType submissionType;
    private String controlId;

    @SuppressWarnings("unused")
    public ListInputAddEditForm() {
    }

    /**
     * init runs last because it reads all four fields. The no-argument constructor skips init,
     * leaving frame and controls null and actions empty.
     */
    public ListInputAddEditForm(AdvancedControl advancedControl, AbstractListInput control,
                                DataSourceEnums.SubmissionType submissionType, String controlId) {
        this.advancedControl = advancedControl;
        this.control = control;
        this.submissionType = submissionType;
        this.controlId = controlId;
        init();
    }

    private void init() {
        frame = new SnappiiFrame(0, 0, -1, -1);
        // Uses whatever list the input returns; getControls on the form itself still returns the
        // base class's null.
        controls = control.getControls();
        // The action depends on the input kind. A CardInput gets a FormAction built from
        // "submitAddCard" or "submitEditCard". An AddressInput gets one from
        // AdvancedControlAction.from with 1 for ADD and 2 otherwise. Any other input gets no
        // action.
        if (control instanceof CardInput) {
            FormAction cardSubmitAction = new FormAction(submissionType == DataSourceEnums.SubmissionType.ADD
                    ? "submitAddCard"
                    : "submitEditCard");
            cardSubmitAction.setSubmissionType(submissionType);
            // Card submissions use data source id -6; the address branch sets -4.
            cardSubmitAction.setDataSourceId(-6);
            actions.add(cardSubmitAction);
        } else if (control instanceof AddressInput) {

            FormAction ahInputSubmitAction =
                    AdvancedControlAction.from(advancedControl, submissionType == DataSourceEnums.SubmissionType.ADD ? 1 : 2);
            ahInputSubmitAction.setDataSourceId(-4);
            actions.add(ahInputSubmitAction);
        }
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public List<SnappiiPage> getPages() {
        // A new page is built on every call, titled with the input's title and holding its
        // controls.
        return Collections.singletonList(new SnappiiPage(getTitle(), controls));
    }

    @Override
    public ControlType getControlType() {
        return ControlType.FULL_SCREEN;
    }

    @Override
    public Control getControlByControlId(String controlId) {
        // Searches only direct children while holding the controls list's monitor. Returns null
        // when there are no controls or no match. A null controlId throws NullPointerException
        // once there is a child to compare.
        if (controls == null) {
            return null;
        }
        synchronized (controls) {
            for (Control child : controls) {
                if (controlId.equals(child.getControlId())) {
                    return child;
                }
            }
            return null;
        }
    }

    @Override
    public List<FormAction> getActions() {
        // Returns the internal list itself, so a caller's changes also change what
        // getDataSourceAction returns.
        return actions;
    }

    @Override
    public FormAction getDataSourceAction() {
        // Always the first action; for an input that is neither card nor address the list is empty
        // and this throws IndexOutOfBoundsException.
        return actions.get(0);
    }

    public AbstractListInput getListInputControl() {
        return control;
    }

    @Override
    public ActionAfterSubmit getActionAfterSubmit() {
        return ActionAfterSubmit.CLOSE;
    }

    @Override
    public String getTitle() {
        return control.getTitle();
    }

    @Override
    public String getSubmitButtonLabel() {
        // Looks up the localized string for the key "saveButton" through Utils.getLocalString.
        return Utils.getLocalString(SnappiiApplication.getContext(), "saveButton", R.string.saveButton);
    }

    @Override
    public Control getControl(Config config) {
        return this;
    }

    @Override
    public int getControlViewType() {
        // View type 1, which the base class maps to BUTTON.
        return 1;
    }

    @Override
    public ServerSearchConditions getUpdateActionServerFilter() {
        return null;
    }

    @Override
    public ButtonTheme getTheme() {
        return null;
    }

    @Override
    public boolean isShowClearButton() {
        // Overrides the base default, as do isShowMessages and isShowSubmitButton below, so the
        // form shows these buttons and messages.
        return true;
    }

    @Override
    public boolean isShowMessages() {
        return true;
    }

    @Override
    public boolean isShowSubmitButton() {
        return true;
    }
}
