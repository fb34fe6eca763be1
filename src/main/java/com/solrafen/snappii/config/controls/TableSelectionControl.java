/*
 * List control for picking rows and mapping their fields to other controls. Static helpers find it
 * either directly or as the control another control wraps. fromJson layers its selection settings
 * on top of the parent's list parse: it sets the selection mode, an optional submit data source,
 * the checkbox side, and field mappings from two JSON arrays. It also sets row-creation,
 * select-all and paging flags, then resets the label and title. Callers read the results through
 * getters after fromJson.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class TableSelectionControl extends AdvancedListControl {
    private int submitDataSourceId;
    private SelectionMode selectionMode;
    private List<TableSelectionDataMapping> fields;
    private boolean isRightCheckBox;
    private boolean selectAllOnLoad = false;
    private boolean allowCreateNewRows;
    private boolean disablePaging = false;

    /**
     * True when the control itself or the control it wraps is a table selection control; ctrl must
     * not be null.
     */
    public static boolean isTableSelectionControl(Control ctrl) {
        return ctrl instanceof TableSelectionControl || ctrl.getWrappedControl() instanceof TableSelectionControl;
    }

    /**
     * Returns ctrl itself when it is one, else its wrapped control when that is one, else null.
     */
    public static TableSelectionControl getTableSelectionControl(Control ctrl) {
        TableSelectionControl control;
        if (ctrl instanceof TableSelectionControl) {
            control = (TableSelectionControl) ctrl;
        } else {
            control = getTableSelectionWrapperControl(ctrl);
        }
        return control;
    }

    public static TableSelectionControl getTableSelectionWrapperControl(Control ctrl) {
        TableSelectionControl wrapper = null;
        Control control = ctrl.getWrappedControl();
        if (control instanceof TableSelectionControl) {
            wrapper = (TableSelectionControl) control;
        }
        return wrapper;
    }

    public TableSelectionControl() {
    }

    public TableSelectionControl(Control self) {
        super(self);
    }

    @Override
    public void fromJson(JsonObject jsonObject, Config config, Gson gson) {
        super.fromJson(jsonObject, config, gson);

        JsonElement tableSelectionType = jsonObject.get("tableSelectionType");
        if (tableSelectionType != null) {
            String type = tableSelectionType.getAsString();
            // Only "Invisible" changes the type; any other value keeps the type the parent parse
            // set.
            if ("Invisible".equals(type)) {
                setControlType(ControlType.INVISIBLE);
            }
        }

        JsonElement submitDataSourceId = jsonObject.get("submitDataSourceId");
        if (submitDataSourceId != null) {
            // "_nodata_" means no submit data source
            this.submitDataSourceId = "_nodata_".equals(submitDataSourceId.getAsString()) ? -248 : submitDataSourceId.getAsInt();
        }

        JsonElement tableInput = jsonObject.get("tableInput");
        if (tableInput != null) {
            setTableInputId(tableInput.getAsString());
        }

        // "mode" is required: when it is missing, get returns null and this call throws.
        String mode = jsonObject.get("mode").getAsString();

        // Matching ignores case, and any unrecognised value falls to DATA_MAPPING; for example
        // "multiple" gives MULTIPLE, but "multi" gives DATA_MAPPING.
        if ("Multiple".equalsIgnoreCase(mode)) {
            selectionMode = SelectionMode.MULTIPLE;
        } else if ("Single".equalsIgnoreCase(mode)) {
            selectionMode = SelectionMode.SINGLE;
        } else {
            selectionMode = SelectionMode.DATA_MAPPING;
        }

        JsonElement checkBoxPosition = jsonObject.get("checkBoxPosition");
        if (checkBoxPosition != null) {
            // Any value except "right" (in any case) means left; without the key the earlier value
            // is kept, false by default.
            isRightCheckBox = "right".equalsIgnoreCase(checkBoxPosition.getAsString());
        }

        // The list is replaced on every parse, so parsing again does not add to old mappings.
        fields = new ArrayList<TableSelectionDataMapping>();
        JsonArray dataMapping = jsonObject.getAsJsonArray("dataMapping");
        if (dataMapping != null) {
            for (JsonElement mapping : dataMapping) {
                try {
                    TableSelectionDataMapping field = new TableSelectionDataMapping();
                    JsonObject mappingObj = mapping.getAsJsonObject();
                    // Angle brackets are stripped from field references, so "<price>" becomes
                    // "price".
                    field.setFieldId(mappingObj.get("dataSourceField").getAsString().replace("<", "").replace(">", ""));
                    // getControlType here reflects the parent parse and the "Invisible" switch
                    // above. FRAME controls map by "controlId", all others by "inputField".
                    switch (getControlType()) {
                        case FRAME: {
                            JsonElement controlId = mappingObj.get("controlId");
                            if (controlId != null) {
                                field.setInputFieldId(controlId.getAsString().replace("<", "").replace(">", ""));
                            }
                            break;
                        }
                        default: {
                            JsonElement inputField = mappingObj.get("inputField");
                            if (inputField != null) {
                                field.setInputFieldId(inputField.getAsString().replace("<", "").replace(">", ""));
                            }
                            break;
                        }
                    }

                    JsonElement needSubmit = mappingObj.get("needSubmit");
                    if (needSubmit != null) {
                        field.setSubmit(needSubmit.getAsInt() == 1);
                    }
                    JsonElement submitDataSourceField = mappingObj.get("submitDataSourceField");
                    if (submitDataSourceField != null) {
                        field.setSubmitFieldId(submitDataSourceField.getAsString().replace("<", "").replace(">", ""));
                    }
                    fields.add(field);
                } catch (Exception e) {
                    Timber.w(e.getMessage());
                }
            }
        }

        // These entries are added after the dataMapping entries. Both keys are required here, and
        // the input field keeps its angle brackets, unlike the entries above.
        JsonArray fieldsMapping = jsonObject.getAsJsonArray("fieldsMapping");
        if (fieldsMapping != null) {
            for (JsonElement mapping : fieldsMapping) {
                try {
                    TableSelectionDataMapping field = new TableSelectionDataMapping();
                    JsonObject mappingObj = mapping.getAsJsonObject();
                    field.setFieldId(mappingObj.get("dataSourceField").getAsString().replace("<", "").replace(">", ""));
                    field.setInputFieldId(mappingObj.get("inputField").getAsString());
                    fields.add(field);
                } catch (Exception e) {
                    Timber.w(e.getMessage());
                }
            }
        }

        // Each flag is reset before its key is read, so a missing key gives false rather than a
        // value left over from an earlier parse. Only the integer 1 means true.
        allowCreateNewRows = false;
        if (jsonObject.has("allowCreateNewRows")) {
            JsonElement allowCreateNewRowsElement = jsonObject.get("allowCreateNewRows");
            allowCreateNewRows = allowCreateNewRowsElement.getAsInt() == 1;
            Timber.d("allowCreateNewRows: " + allowCreateNewRowsElement.getAsInt());
        }

        selectAllOnLoad = false;
        if (jsonObject.has("selectedByDefault")) {
            JsonElement selectAllOnLoadJson = jsonObject.get("selectedByDefault");
            selectAllOnLoad = selectAllOnLoadJson.getAsInt() == 1;
        }

        disablePaging = false;
        if (jsonObject.has("showAll")) {
            disablePaging = jsonObject.get("showAll").getAsInt() == 1;
        }

        JsonElement listTitle = jsonObject.get("listTitle");
        // A missing title key gives an empty string, which overwrites any label or title the
        // parent parse set; the name, by contrast, is only changed when present.
        String label = listTitle != null ? listTitle.getAsString() : "";
        setLabel(label);

        JsonElement initTitle = jsonObject.get("initNavigationBarTitle");
        String title = initTitle != null ? initTitle.getAsString() : "";
        setTitle(title);

        JsonElement name = jsonObject.get("name");
        if (name != null) {
            setName(name.getAsString());
        }
    }

    public SelectionMode getSelectionMode() {
        return selectionMode;
    }

    public List<TableSelectionDataMapping> getFields() {
        return fields;
    }

    public int getSubmitDataSourceId() {
        return submitDataSourceId;
    }

    public boolean isAllowCreateNewRows() {
        return allowCreateNewRows;
    }

    public boolean isSelectAllOnLoad() {
        return selectAllOnLoad;
    }

    @Override
    public int getCheckboxPosition() {
        // Right-side checkboxes are reported as 1 and left-side ones as 0.
        return isRightCheckBox ? 1 : 0;
    }

    public enum SelectionMode {
        SINGLE,
        MULTIPLE,
        /**
         * DATA_MAPPING is the fallback for any mode string that is neither single nor multiple.
         */
        DATA_MAPPING
    }
}
