/*
 * Holds one email record, with an id, a business id and an address, and turns it into an org.json
 * object with the keys "businessId", "id" and "email". Each string starts empty rather than null.
 */
package com.solrafen.snappii.config.controls;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Email implements Serializable {

    /**
     * A fixed serial version id keeps Java serialization from treating the stored and loaded class
     * as different while the fields stay compatible.
     */
    private static final long serialVersionUID = 1956260379303052865L;

    private String id = "";
    private String businessId = "";
    private String email = "";

    public Email() {
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return this.email;
    }

    public JSONObject getJson() {
        JSONObject summary = new JSONObject();
        try {
            summary.put("businessId", getBusinessId());
            summary.put("id", getId());
            summary.put("email", getEmail());
        } catch (JSONException e) {
            Timber.e(e.getMessage());
        }
        return summary;
    }
}
