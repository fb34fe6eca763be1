/*
 * Maps a row of the "PendingQueries" table: a generated id, a Java-serialized query object, a
 * finished flag, a creation time, and a serialized shadow result. The two-argument constructor
 * stamps the current time, and PendingQueryHelper.getUnfinished orders by that time. OrmLite uses
 * the no-argument constructor to build instances when it reads rows.
 */
package com.solrafen.snappii.database.orm;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.solrafen.snappii.database.query.DataQueryBase;
import com.solrafen.snappii.database.query.DataSourceOperationResult;

import java.util.Calendar;
import java.util.Date;

@DatabaseTable(tableName = PendingQueryRecord.PENDING_QUERY_TABLE_NAME)
public class PendingQueryRecord {
    public static final String PENDING_QUERY_TABLE_NAME   = "PendingQueries";
    /**
     * This must match the columnName of the generated id field below.
     */
    public static final String ID                         = "id";
    public static final String QUERY_FIELD_NAME           = "query";
    public static final String FINISHED_FIELD_NAME        = "finished";
    public static final String CREATEDAT_FIELD_NAME       = "createdAt";
    public static final String SHADOWRESULT_FIELD_NAME       = "shadowResult";

    /**
     * Fields keep their defaults here: finished is false and createdAt is null until they are set.
     */
    public PendingQueryRecord() {

    }

    public PendingQueryRecord(DataQueryBase query, DataSourceOperationResult shadowResult) {
        setQuery(query);
        setShadowResult(shadowResult);
        setCreatedAt(Calendar.getInstance().getTime());
    }

    @DatabaseField(generatedId = true, columnName = ID)
    private Integer id;

    /**
     * The object is stored as serialized bytes in a column named after the field, "query", which
     * matches QUERY_FIELD_NAME. If its class changes shape, rows stored earlier may no longer
     * deserialize.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private DataQueryBase query;

    /**
     * A new record therefore counts as unfinished until setFinished(true) is followed by
     * PendingQueryHelper.update.
     */
    @DatabaseField(columnName = FINISHED_FIELD_NAME)
    private boolean finished = false;

    @DatabaseField(columnName = CREATEDAT_FIELD_NAME)
    private Date createdAt;

    /**
     * This is stored as serialized bytes in the same way as query, with the same need to stay
     * readable across class changes.
     */
    @DatabaseField(columnName = SHADOWRESULT_FIELD_NAME, dataType = DataType.SERIALIZABLE)
    private DataSourceOperationResult shadowResult;

    public DataQueryBase getQuery() {
        return query;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setQuery(DataQueryBase query) {
        this.query = query;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public DataSourceOperationResult getShadowResult() {
        return shadowResult;
    }

    public void setShadowResult(DataSourceOperationResult shadowResult) {
        this.shadowResult = shadowResult;
    }
}
