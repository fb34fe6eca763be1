/*
 * Adds a value map to one data source off the main thread, passing the result or IOException to a
 * handler.
 */
package com.solrafen.snappii.database;

import android.os.AsyncTask;

import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.interfaces.AsyncHandler;

import java.io.IOException;
import java.util.Map;

class LocalImplementationClosure extends AsyncTask<Void, Void, Void> {
    LocalImplementation implementation;
    int dataSourceId;
    AsyncHandler handler;
    Map values;

    /**
     * Fields must be set before execute(); handler callbacks run on the worker thread, not the UI
     * thread.
     */
    @Override
    protected Void doInBackground(Void... params) {
        try {
            DataSourceAddResult result = implementation.add(dataSourceId, values);
            handler.onSuccess(result);
        } catch (IOException e) {
            handler.onError(e);
        }
        return null;
    }
}
