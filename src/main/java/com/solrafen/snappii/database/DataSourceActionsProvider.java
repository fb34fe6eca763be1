package com.solrafen.snappii.database;

/**
 * Tells which row commands a data source accepts.
 */
public interface DataSourceActionsProvider {

    boolean isHasAddCommand();

    boolean isHasUpdateCommand();

    boolean isHasDeleteCommand();
}
