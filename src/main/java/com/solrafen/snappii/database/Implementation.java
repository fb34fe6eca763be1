/*
 * Declares the operations each row store offers: add, update and remove, each by raw values or by
 * a query object, plus selects and a packed request carrying several keyed queries. Every method
 * but select may throw IOException; select is the asynchronous one and reports through its
 * handler, while selectSync returns the result directly.
 */
package com.solrafen.snappii.database;

import com.solrafen.snappii.database.query.AddDataQuery;
import com.solrafen.snappii.database.query.DataQueryBase;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourcePackedRequestResult;
import com.solrafen.snappii.database.query.DataSourceRemoveResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.DataSourceUpdateResult;
import com.solrafen.snappii.database.query.RemoveDataQuery;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.database.query.UpdateDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;

import java.io.IOException;
import java.util.Map;

/**
 * Where the rows of a data source are kept: the device (local, shadow copy), the server, DynamoDB.
 */
interface Implementation {

    DataSourceAddResult add(int dataSourceId, Map<String, String> values) throws IOException;

    DataSourceAddResult add(AddDataQuery query) throws IOException;

    DataSourceRemoveResult remove(int dataSourceId, String primaryKeyValue) throws IOException;

    /**
     * Takes a handler as well as returning the result; in RemoteImplementation the handler may be
     * null and is called only after the work is done.
     */
    DataSourceRemoveResult remove(RemoveDataQuery query, AsyncHandler<DataSourceRemoveResult> handler) throws IOException;

    /**
     * Removes the rows whose keyField equals keyValue rather than one row by primary key.
     */
    DataSourceRemoveResult removeAll(int dataSourceId, String keyField, String keyValue) throws IOException;

    void select(SelectDataQuery query, AsyncHandler<DataSourceSelectResult> handler);

    DataSourceSelectResult selectSync(SelectDataQuery query) throws IOException;

    DataSourceUpdateResult update(Integer dataSourceId, String primaryKeyValue, Map<String, String> values) throws IOException;

    DataSourceUpdateResult update(UpdateDataQuery query) throws IOException;

    DataSourcePackedRequestResult packedRequest(Map<String, DataQueryBase> queries) throws IOException;
}
