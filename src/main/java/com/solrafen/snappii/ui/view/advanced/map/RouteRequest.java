package com.solrafen.snappii.ui.view.advanced.map;

/**
 * The routes to load: the geotracking sessions and the DynamoDB table their points are in.
 */
class RouteRequest {

    private final String tableName;
    private final Iterable<String> sessionIdIterable;

    RouteRequest(String tableName, Iterable<String> sessionIdIterable) {
        this.tableName = tableName;
        this.sessionIdIterable = sessionIdIterable;
    }

    public String getTableName() {
        return tableName;
    }

    public Iterable<String> getSessionIdIterable() {
        return sessionIdIterable;
    }
}
