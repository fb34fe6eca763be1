/*
 * Table form input that reads "tableInputView": the base parse fills label, title and child
 * controls from that object, then this class reads a data source id and two button flags from it.
 * setEnableAutoFill passes the flag down to every child that is itself a FormInput.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;

public abstract class AbstractTableInput extends AbstractItemsSetInput {

    /**
     * Stays -1 when the config has no "dataSourceId".
     */
    private int dataSourceId = -1;
    private boolean showClearButton = false;
    private boolean showResetButton = false;

    public AbstractTableInput() {
    }

    public AbstractTableInput(SnappiiButton button) {
        super (button);
    }

    @Override
    public void parseFromJson(JsonObject jsonButton, Config config, Gson gson) {
        super.parseFromJson(jsonButton, config, gson);

        // Hard-coded to the same key that getFormViewKey returns here, so both parses read one
        // object.
        String formViewTag = "tableInputView";
        if (jsonButton.has(formViewTag)) {
            JsonObject formViewConfig = jsonButton.get(formViewTag).getAsJsonObject();

            if (formViewConfig.has("dataSourceId")) {
                dataSourceId = formViewConfig.get("dataSourceId").getAsInt();
            }
            if(formViewConfig.has("showClearButton")){
                // True only for the integer 1, e.g. 0 or 2 give false; a non-numeric string makes
                // getAsInt throw NumberFormatException.
                showClearButton = formViewConfig.get("showClearButton").getAsInt() == 1;
            }
            if(formViewConfig.has("showResetButton")){
                showResetButton = formViewConfig.get("showResetButton").getAsInt() == 1;
            }
        }
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public boolean isShowClearButton() {
        return showClearButton;
    }

    public boolean isShowResetButton() {
        return showResetButton;
    }

    @Override
    public void setEnableAutoFill(boolean enabled) {
        super.setEnableAutoFill(enabled);
        // Skips the loop when no child list is set.
        if (getControls() != null) {
            for (Control control : getControls()) {
                if (control instanceof FormInput) {
                    ((FormInput) control).setEnableAutoFill(enabled);
                }
            }
        }
    }

    @Override
    protected String getFormViewKey() {
        return "tableInputView";
    }
}
