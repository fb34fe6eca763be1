/*
 * Text for a confirmation popup, filled by Gson from JSON and read through getters only.
 */
package com.solrafen.snappii.config;

import com.google.gson.annotations.SerializedName;

public class SubmitConfirmationSettings {

    @SerializedName("popupTitle")
    private String popupTitle;

    @SerializedName("popupMessage")
    private String popupMessage;

    /**
     * The key is spelled popupOkTitle while the field is popupOKTitle, so this annotation is what
     * links them.
     */
    @SerializedName("popupOkTitle")
    private String popupOKTitle;

    @SerializedName("popupCancelTitle")
    private String popupCancelTitle;

    public String getPopupTitle() {
        return popupTitle;
    }

    public String getPopupMessage() {
        return popupMessage;
    }

    public String getPopupOKTitle() {
        return popupOKTitle;
    }

    public String getPopupCancelTitle() {
        return popupCancelTitle;
    }
}
