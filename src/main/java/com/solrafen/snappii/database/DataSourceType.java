package com.solrafen.snappii.database;

/**
 * Which implementation an operation goes to.
 */
public enum DataSourceType {
    LOCAL, SHADOW, RUNTIME, GLOBAL
}
