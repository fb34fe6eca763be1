/*
 * Maps each queued user action to one row of the UserActions table, stored as a single string; its
 * id is generated on insert.
 */
package com.solrafen.snappii.database.orm;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A user action waiting to be posted to the server.
 */
@DatabaseTable(tableName = "UserActions")
public class UserActionsRecord {

    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField(columnName = "userAction")
    private String userAction;

    public String getUserAction() {
        return userAction;
    }

    public void setUserAction(String userAction) {
        this.userAction = userAction;
    }
}
