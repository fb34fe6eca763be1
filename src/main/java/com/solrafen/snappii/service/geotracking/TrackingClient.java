/*
 * Declares a per-data-source check of whether it is tracked, plus adding and removing a
 * ServiceCallback for a given data source id.
 */
package com.solrafen.snappii.service.geotracking;

public interface TrackingClient {

    boolean isTracked(String dataSourceId);

    void addCallback(ServiceCallback serviceCallback, String dataSourceId);

    void removeCallback(ServiceCallback serviceCallback, String dataSourceId);
}
