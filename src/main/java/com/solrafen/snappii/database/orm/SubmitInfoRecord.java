/*
 * Holds the settings recorded for a submission, such as the app version, user, processor URL and
 * branch, as one row of the SubmitInfo table. Every persisted field also carries a Gson serialized
 * name equal to its column name, so the same object maps to both a database row and JSON. The copy
 * constructor lets a caller duplicate a record so it can be stored as a new row.
 */
package com.solrafen.snappii.database.orm;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "SubmitInfo")
public class SubmitInfoRecord {
    /**
     * Assigned by the database on insert; it stays null on an instance that has not been stored.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private Integer id;
    /**
     * Primitive columns such as this one, isSubscriber, userId and branch default to 0 or false
     * when never set, while the boxed and String columns default to null.
     */
    @SerializedName("appVersion")
    @DatabaseField(columnName = "appVersion")
    private long appVersion;
    @SerializedName("isSubscriber")
    @DatabaseField(columnName = "isSubscriber")
    private boolean isSubscriber;
    @SerializedName("userId")
    @DatabaseField(columnName = "userId")
    private int userId;
    @SerializedName("processorUrl")
    @DatabaseField(columnName = "processorUrl")
    private String processorUrl;
    @SerializedName("appDbId")
    @DatabaseField(columnName = "appDbId")
    private Integer appDbId;
    @SerializedName("appId")
    @DatabaseField(columnName = "appId")
    private String appId;
    @SerializedName("appState")
    @DatabaseField(columnName = "appState")
    private String appState;
    @SerializedName("branch")
    @DatabaseField(columnName = "branch")
    private int branch;

    public SubmitInfoRecord() {
    }

    /**
     * Copies every column except id, so the copy has a null id and inserting it creates a new row
     * instead of overwriting the source. A null argument throws a NullPointerException.
     */
    public SubmitInfoRecord(SubmitInfoRecord record) {
        this.appVersion = record.appVersion;
        this.isSubscriber = record.isSubscriber;
        this.userId = record.userId;
        this.processorUrl = record.processorUrl;
        this.appDbId = record.appDbId;
        this.appId = record.appId;
        this.appState = record.appState;
        this.branch = record.branch;
    }

    public Integer getId() {
        return id;
    }

    public long getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(long appVersion) {
        this.appVersion = appVersion;
    }

    public boolean isSubscriber() {
        return isSubscriber;
    }

    public void setSubscriber(boolean isSubscriber) {
        this.isSubscriber = isSubscriber;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getProcessorUrl() {
        return processorUrl;
    }

    public void setProcessorUrl(String processorUrl) {
        this.processorUrl = processorUrl;
    }

    public Integer getAppDbId() {
        return appDbId;
    }

    public void setAppDbId(Integer appDbId) {
        this.appDbId = appDbId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppState() {
        return appState;
    }

    public void setAppState(String appState) {
        this.appState = appState;
    }

    public int getBranch() {
        return branch;
    }

    public void setBranch(int branch) {
        this.branch = branch;
    }
}
