/*
 * Table input that, after the parent parse, reads an optional "tableCellView" object. From it, it
 * builds the controls shown in each cell and takes an optional cell height.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;

import java.util.ArrayList;
import java.util.List;

public class TableInput extends AbstractTableInput {

    /**
     * -1 is kept when the JSON gives no cell height.
     */
    private int cellHeight = -1;
    /**
     * Stays null when there is no "tableCellView" object or it has no "cellControls"; callers must
     * allow for null as well as for a list.
     */
    private List<Control> cellControls = null;

    public TableInput() {
    }

    public TableInput(SnappiiButton self) {
        super(self);
    }

    @Override
    public void parseFromJson(JsonObject jsonObject, Config config, Gson gson) {
        super.parseFromJson(jsonObject, config, gson);

        JsonObject tableCellView;
        JsonElement cellControlsObjects;
        if (jsonObject.has("tableCellView")) {
            tableCellView = jsonObject.get("tableCellView").getAsJsonObject();
            cellControlsObjects = tableCellView.get("cellControls");
            if (cellControlsObjects != null) {
                List<JsonObject> jsonObjects = getJsonArray(cellControlsObjects);
                // A new list is made whenever "cellControls" is present. Each object is turned
                // into a control by the config and added in array order.
                cellControls = new ArrayList<>();
                for (JsonObject obj : jsonObjects) {
                    Control button = config.getButtonFromObj(obj, gson);
                    cellControls.add(button);
                }
            }
            if (tableCellView.has("cellHeight")) {
                cellHeight = tableCellView.get("cellHeight").getAsInt();
            }
        }
    }

    public List<Control> getCellControls() {
        return cellControls;
    }

    public int getCellHeight() {
        return cellHeight;
    }

}
