/*
 * Gson-mapped state of a customized app, each field taken from the JSON key in its annotation:
 * whether it is active, whether it is a trial, and when it expires. The setters let code fill the
 * same fields directly.
 */
package com.solrafen.snappii.application.live;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class CustomizedApp {

    @SerializedName("active")
    private boolean active;

    @SerializedName("trial")
    private boolean trial;

    @SerializedName("expirationDate")
    private Date expirationDate;

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setTrial(boolean trial) {
        this.trial = trial;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }
}
