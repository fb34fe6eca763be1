/*
 * Holds one phone number of a business, with its type and ids, and writes those four fields as a
 * JSON object through getJson.
 */
package com.solrafen.snappii.config.controls;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Phone implements Serializable {

    private static final long serialVersionUID = 4309788130473862514L;

    /**
     * All fields start as empty strings, so a field never set is written as "" instead of being
     * left out.
     */
    private String id = "";
    private String businessId = "";
    private String number = "";
    private String type = "";

    public Phone() {
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * A JSONException is only logged, and the object is returned with the keys put before the
     * failure, so callers always get a non-null object.
     */
    public JSONObject getJson() {
        JSONObject summary = new JSONObject();
        try {
            summary.put("businessId", businessId);
            summary.put("id", id);
            summary.put("number", number);
            summary.put("type", type);
        } catch (JSONException e) {
            Timber.e(e.getMessage());
        }
        return summary;
    }
}
