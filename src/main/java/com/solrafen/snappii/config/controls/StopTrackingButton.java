/*
 * Button that holds three settings: whether to submit a form first, how to show the button when
 * its action is unavailable, and a data source ID. Only the first two are read from JSON.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;

public class StopTrackingButton extends SnappiiButton {
    private String viewingMode;
    private boolean needSubmitForm = false;
    private int datasourceId;

    public StopTrackingButton() {
    }

    public StopTrackingButton(SnappiiButton button) {
        super(button);
    }

    /**
     * The parent is not called here, and the config argument is not used. The data source ID is
     * not read from JSON; it stays 0 until setDatasourceId is called.
     */
    public void fromJson(JsonObject obj, Config config) {
        if (obj.has("submitForm")) {
            // Only the integer 1 turns form submission on; without the key it stays false.
            needSubmitForm = obj.get("submitForm").getAsInt() == 1;
        }

        if (obj.has("unavailableActionView")) {
            String unavailableActionView = obj.get("unavailableActionView").getAsString();
            // The match is case-sensitive: "hidden" or any unknown value falls to "notUse", as
            // does a missing key.
            switch (unavailableActionView) {
                case "Hidden":
                    viewingMode = "Hidden";
                    break;
                case "Disabled":
                    viewingMode = "Disabled";
                    break;
                default:
                    viewingMode = "notUse";
                    break;
            }
        } else {
            viewingMode = "notUse";
        }
    }

    public String getViewingMode() {
        return viewingMode;
    }

    public boolean isNeedSubmitForm() {
        return needSubmitForm;
    }

    public int getDatasourceId() {
        return datasourceId;
    }

    public void setDatasourceId(int datasourceId) {
        this.datasourceId = datasourceId;
    }
}
