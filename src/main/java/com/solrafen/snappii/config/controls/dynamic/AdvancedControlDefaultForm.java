/*
 * Generates a default full-screen add or edit form for an advanced control from the fields of its
 * data source. The first getControl call walks the data source's fields. For each visible field
 * without relations, it reuses or creates a label and an input control, stacks the new ones top to
 * bottom and registers them in the config; later calls keep the cached list. Pages, lookup by id
 * and the single data-source action all read state built here, so getPages and
 * getControlByControlId see null controls until getControl has run.
 */
package com.solrafen.snappii.config.controls.dynamic;

import android.widget.ImageView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedControlAction;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.AudioInput;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.DatetimeInput;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.Label;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.config.controls.MultiplePhotoInput;
import com.solrafen.snappii.config.controls.PhotoInput;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.config.themes.ButtonTheme;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.relationship.RelationshipUtils;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.ServerSearchConditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AdvancedControlDefaultForm extends BaseDynamicUniversalForm implements DynamicControl {
    /**
     * A new label takes LABEL_HEIGHT plus LABEL_OFFSET of vertical space and a new input takes its
     * height plus OFFSET. FIELD_HEIGHT is the default input height.
     */
    private static final int LABEL_OFFSET = 1;
    private static final int LABEL_HEIGHT = 16;
    private static final int FIELD_HEIGHT = 26;
    private static final int OFFSET = 10;

    /**
     * Set to a frame of zeros by init in the three-argument constructor; the no-argument
     * constructor leaves it null.
     */
    private SnappiiFrame frame;
    private String controlId;
    /**
     * Labels and inputs in field order, built once by getControl; also used as the lock in
     * getControlByControlId.
     */
    private List<Control> controls;
    private FormAction action;

    /**
     * Transient, so it is excluded from serialization; getDataSourceId and the action both read
     * it.
     */
    private transient AdvancedControl advancedControl;
    private DataSourceEnums.SubmissionType submissionType;

    public AdvancedControlDefaultForm(AdvancedControl advancedControl, DataSourceEnums.SubmissionType submissionType, String controlId) {
        this.advancedControl = advancedControl;
        this.submissionType = submissionType;
        this.controlId = controlId;
        init();
    }

    public AdvancedControlDefaultForm() {
    }

    private void init() {
        frame = new SnappiiFrame(0.0, 0.0, 0.0, 0.0);
    }

    /**
     * Passes 1 to AdvancedControlAction.from when the submission type is ADD and 2 for any other
     * value, null included.
     */
    private void initDataSourceAction() {
        action = AdvancedControlAction.from(advancedControl, submissionType == DataSourceEnums.SubmissionType.ADD ?
                1 : 2);
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    /**
     * Builds a new single page on each call, titled with getTitle and holding the generated
     * controls, which are null before getControl.
     */
    @Override
    public List<SnappiiPage> getPages() {
        return Collections.singletonList(new SnappiiPage(getTitle(), controls));
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public ControlType getControlType() {
        return ControlType.FULL_SCREEN;
    }

    /**
     * Returns the first generated control whose id equals the argument. Returns null when no
     * control matches or the controls are not yet generated. id must be non-null because equals is
     * called on it.
     */
    @Override
    public Control getControlByControlId(String id) {
        if (controls == null) return null;

        Control result = null;
        synchronized (controls) {
            for (Control control : controls) {
                if (id.equals(control.getControlId())) {
                    result = control;
                }
                if (result != null) {
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Generates controls only on the first call; a config passed on later calls is ignored.
     */
    @Override
    public Control getControl(Config config) {
        if (controls == null) {
            controls = generateControls(config);
        }
        return this;
    }

    @Override
    public List<FormAction> getActions() {
        if (action == null) {
            initDataSourceAction();
        }
        return Collections.singletonList(action);
    }

    @Override
    public FormAction getDataSourceAction() {
        if (action == null) {
            initDataSourceAction();
        }
        return action;
    }

    @Override
    public ActionAfterSubmit getActionAfterSubmit() {
        return ActionAfterSubmit.CLOSE;
    }

    /**
     * y and x start at 5 and the width leaves 10 of the canvas width, so on a 320-wide canvas each
     * control is 310 wide. Fields are visited in the iteration order of the data source's field
     * map.
     */
    private List<Control> generateControls(Config config) {
        DataSource ds = config.getDataSourceById(getDataSourceId());
        Map<String, DataField> fields = ds.getFields();
        List<Control> controls = new ArrayList<>();

        List<String> relatedFields = RelationshipUtils.getFieldsWithRelations(ds);

        double y = 5;
        double x = 5;
        int width = (int) (config.getCanvasSettings().getWidth() - 10);
        for (Map.Entry<String, DataField> entry : fields.entrySet()) {
            DataField dataField = entry.getValue();
            // Hidden fields and fields listed by getFieldsWithRelations get no controls.
            if (!dataField.isHidden() && !relatedFields.contains(dataField.getId())) {
                // Ids combine the form id and the field id, so form f1 and field 7 give f1-7-label
                // and f1-7-input. A control already in the config under that id is reused as is
                // (it must be a SnappiiButton), and unlike a new one it does not advance y.
                String id = getControlId() + '-' + dataField.getId();
                String labelId = id + "-label";
                SnappiiButton labelControl = (SnappiiButton) config.getControlById(labelId);
                if (labelControl == null) {
                    labelControl = new SnappiiButton();
                    labelControl.setControlId(labelId);
                    // Trace for a text field at the top: the label is placed at y 5 with height 16
                    // and y becomes 22. The input sits at 22 with height 26, and the next field
                    // starts at 58.
                    SnappiiFrame labelFrame = new SnappiiFrame(y, x, width, LABEL_HEIGHT);
                    labelControl.setFrame(labelFrame);
                    y += LABEL_HEIGHT + LABEL_OFFSET;
                    // The label wraps the button that carries the id and frame, then takes its
                    // place as the control registered and returned.
                    Label label = new Label(labelControl);
                    labelControl = label;
                    label.setText(dataField.getName());
                    label.setTextAlignment("left");
                    label.setFontSize(config.getInitTextSize());
                    label.setColor(SnappiiApplication.getAppTheme().getForegroundColor());
                    config.addControlToControlMap(label);
                }
                controls.add(labelControl);

                String inputId = id + "-input";
                SnappiiButton freeInput = (SnappiiButton) config.getControlById(inputId);
                FormInput inputControl;
                // Inputs default to FIELD_HEIGHT; location, image, audio, video and photoset
                // fields use 104 instead.
                int height = FIELD_HEIGHT;
                if (freeInput == null) {
                    // The field type string picks the input class. The first matching branch wins,
                    // and any unmatched type falls through to a text input.
                    String type = dataField.getFieldType();
                    if ("location".equals(type)) {
                        LocationInput locationInput = new LocationInput();
                        inputControl = locationInput;
                        height = 104;
                        locationInput.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
                        locationInput.setLocationFieldId(FieldId.fromDataField(dataField));
                    } else if ("boolean".equals(type)) {
                        BooleanInput booleanInput = new BooleanInput();
                        inputControl = booleanInput;
                        booleanInput.setFieldId(FieldId.fromDataField(dataField));
                        // Boolean fields show ON and OFF and store true and false.
                        booleanInput.setYesLabel("ON");
                        booleanInput.setNoLabel("OFF");
                        booleanInput.setYesValue("true");
                        booleanInput.setNoValue("false");
                    } else if ("image".equals(type)) {
                        PhotoInput photoInput = new PhotoInput();
                        inputControl = photoInput;
                        height = 104;
                        photoInput.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
                        photoInput.setFieldId(FieldId.fromDataField(dataField));
                        photoInput.setAllowedActions(3);
                        photoInput.setAllowMemos(true);
                    } else if ("audio".equals(type)) {
                        AudioInput audioInput = new AudioInput();
                        inputControl = audioInput;
                        height = 104;
                        audioInput.setFieldId(FieldId.fromDataField(dataField));
                    } else if ("video".equals(type)) {
                        VideoInput videoInput = new VideoInput();
                        inputControl = videoInput;
                        height = 104;
                        videoInput.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
                        videoInput.setFieldId(FieldId.fromDataField(dataField));
                    } else if (DateTimeUtils.isDateDataField(type)) {
                        DatetimeInput dateInput = new DatetimeInput();
                        inputControl = dateInput;
                        // Any type that isDateDataField accepts gets a date-time input whose
                        // format is converted from that type.
                        dateInput.setFormat(DateTimeUtils.convertDataFieldTypeToDateType(type));
                        dateInput.setFieldId(FieldId.fromDataField(dataField));
                    } else if ("photoset".equals(type)) {
                        MultiplePhotoInput multiplePhotoInput = new MultiplePhotoInput();
                        inputControl = multiplePhotoInput;
                        height = 104;
                        multiplePhotoInput.setFieldId(FieldId.fromDataField(dataField));
                        multiplePhotoInput.setAllowedActions(3);
                        multiplePhotoInput.setPermissions(14);
                        multiplePhotoInput.setAllowMemos(true);
                    } else {
                        TextInput textInput = new TextInput();
                        inputControl = textInput;
                        textInput.setFieldId(FieldId.fromDataField(dataField));
                        textInput.setDefaultValue("");
                        // Only the numeric type sets the text input to number data; other leftover
                        // types keep the input's default data type.
                        if ("numeric".equals(type)) {
                            textInput.setDataType(DataType.NUMBER);
                        }
                    }
                    // Frame arguments are passed as y, x, width, height, in the same order as the
                    // label frame above.
                    inputControl.setFrame(new SnappiiFrame(y, x, width, height));
                    inputControl.setControlId(inputId);
                    // Registering the new input lets the lookup above find and reuse it on a later
                    // generation with the same form id.
                    config.addControlToControlMap(inputControl);
                    y += height + OFFSET;
                    freeInput = inputControl;
                }
                controls.add(freeInput);

            }
        }
        return controls;
    }

    /**
     * Fixed view type, the same value AdvancedControlCustomForm returns; the detail wrapper uses
     * 2.
     */
    @Override
    public int getControlViewType() {
        return 1;
    }

    private int getDataSourceId() {
        return advancedControl.getDataSourceId();
    }

    @Override
    public ServerSearchConditions getUpdateActionServerFilter() {
        return null;
    }

    /**
     * Submit and clear buttons are always shown on this form, with submit button type 32 and no
     * theme.
     */
    @Override
    public boolean isShowClearButton() {
        return true;
    }

    @Override
    public boolean isShowSubmitButton() {
        return true;
    }

    @Override
    public int getSubmitButtonType() {
        return 32;
    }

    @Override
    public ButtonTheme getTheme() {
        return null;
    }
}
