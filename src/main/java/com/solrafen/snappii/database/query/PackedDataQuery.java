/*
 * Groups several queries under generated tokens; addQuery returns the token so the caller can
 * match each query with its result later.
 */
package com.solrafen.snappii.database.query;

import com.solrafen.snappii.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class PackedDataQuery extends DataQueryBase {
    private static final long serialVersionUID = -9139503807574675949L;

    private Map<String, DataQueryBase> queries = new HashMap<>();

    public Map<String, DataQueryBase> getQueries() {
        return queries;
    }

    public String addQuery(DataQueryBase query) {
        String token = Utils.guid();
        queries.put(token, query);
        return token;
    }
}
