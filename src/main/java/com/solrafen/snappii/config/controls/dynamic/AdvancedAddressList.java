/*
 * Builds the full-screen list of saved addresses for an address input, along with its add and
 * update forms. The constructor names the list after its input. fromJson then reads the
 * definition, forces full screen and the fixed data source, makes default cells when the
 * definition gave none, and registers one ListInputAddEditForm for adding and one for updating
 * with the Config. getControl returns the list itself, so it acts as its own dynamic control.
 */
package com.solrafen.snappii.config.controls.dynamic;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.config.controls.AddressInput;
import com.solrafen.snappii.config.controls.AdvancedListControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.Label;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.utils.DataSourceEnums;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of the user's saved addresses (the data source its add and edit forms submit to) an address input picks
 * from.
 */
public class AdvancedAddressList extends AdvancedListControl implements DynamicControl {

    /**
     * Negative id of the addresses data source; fromJson sets it after super.fromJson, so the json
     * cannot change it.
     */
    private static final int ADDRESSES_DATA_SOURCE_ID = -4;
    /**
     * Height of one cell line in canvas units; the two default lines sit at 0 and 22 and fill 44.
     */
    private static final int LINE_HEIGHT = 22;

    /**
     * Set only by the constructor that takes an input; the no-argument constructor leaves it null,
     * and fromJson passes it on to both forms as it is.
     */
    private AddressInput addressInput;

    @SuppressWarnings("unused")
    public AdvancedAddressList() {
    }

    public AdvancedAddressList(AddressInput addressInput) {
        this.addressInput = addressInput;
        setControlId(addressInput.getControlId() + "_address_list");
        setTitle(addressInput.getTitle());
        setControlType(ControlType.FULL_SCREEN);
    }

    @Override
    public void fromJson(JsonObject jsonObj, Config cfg, Gson gson) {
        // Runs first, so the lines after it override the control type and data source that the
        // json set.
        super.fromJson(jsonObj, cfg, gson);
        setControlType(ControlType.FULL_SCREEN);
        setDataSourceId(ADDRESSES_DATA_SOURCE_ID);
        // Cells given in the json are kept; the defaults are made only when fromJson left them
        // null.
        if (getCellControls() == null) {
            setCellControls(makeCellControls(cfg));
        }

        // The ids come from the control id at this point, e.g. "home_address_list" gives
        // "home_address_list_add" and "home_address_list_update"; each call to fromJson builds and
        // registers new form objects.
        String addFormId = getControlId() + "_add";
        setAddFormControlId(addFormId);
        cfg.addDynamicControl(addFormId,
                new ListInputAddEditForm(this, addressInput, DataSourceEnums.SubmissionType.ADD, addFormId));

        String updateFormId = getControlId() + "_update";
        setUpdateFormControlId(updateFormId);
        cfg.addDynamicControl(updateFormId,
                new ListInputAddEditForm(this, addressInput, DataSourceEnums.SubmissionType.UPDATE, updateFormId));
    }

    /**
     * The cell of an address when the definition gives none: its first line over its city.
     */
    private List<Control> makeCellControls(Config config) {
        // Each default label spans the full canvas width and one line height, stacked by index.
        double width = config.getCanvasSettings().getWidth();
        List<Control> cellControls = new ArrayList<>();
        String[] fields = {"Line1", "City"};
        for (int i = 0; i < fields.length; i++) {
            Label label = new Label();
            // Ids become e.g. "home_address_list-Line1" and "home_address_list-City", and each
            // label shows the data field with the same name.
            label.setControlId(getControlId() + "-" + fields[i]);
            label.setFrame(new SnappiiFrame(i * LINE_HEIGHT, 0, width, LINE_HEIGHT));
            label.setTextFieldId(FieldId.fromString(fields[i]));
            label.setTextAlignment("left");
            label.setFontSize(config.getInitTextSize());
            label.setColor(config.getAppTheme().getForegroundColor());
            cellControls.add(label);
        }
        return cellControls;
    }

    @Override
    public Control getControl(Config config) {
        return this;
    }
}
