/*
 * Converts between kilometres, miles and metres, and computes great-circle distances with the
 * haversine formula on a sphere of the mean Earth radius.
 */
package com.solrafen.snappii.utils;

import android.location.Location;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Address;

/**
 * Distances between coordinates, in kilometers unless the name says otherwise.
 */
public final class DistanceUtils {

    private static final double EARTH_RADIUS_KM = 6371.0088;
    private static final double KM_IN_MILE = 1.609344;

    private DistanceUtils() {
    }

    /**
     * Great-circle distance in kilometers.
     */
    public static double calcDistance(double latitude1, double longitude1, double latitude2, double longitude2) {
        double dLat = Math.toRadians(latitude2 - latitude1);
        double dLon = Math.toRadians(longitude2 - longitude1);
        // a is the haversine of the central angle, and atan2 of its two square roots gives half
        // that angle. For one degree of latitude along a meridian the result is 2π·6371.0088/360,
        // about 111.2 km.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(latitude1)) * Math.cos(Math.toRadians(latitude2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_KM * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Distance in kilometers from the current location of the device to the address, 0 when the location is unknown.
     */
    public static double calcDistanceFromCurrentLocation(Address address) {
        Location location = SnappiiApplication.getInstance().getLocation();
        if (Utils.isLocationEmpty(location)) {
            // Returning 0 means an unknown location can't be told apart from standing at the
            // address.
            return 0;
        }
        return calcDistance(location.getLatitude(), location.getLongitude(), address.getLatitude(), address.getLongitude());
    }

    public static double km2mi(double km) {
        // 10 km gives 10 / 1.609344, about 6.21 mi.
        return km / KM_IN_MILE;
    }

    public static double mi2km(double mi) {
        return mi * KM_IN_MILE;
    }

    public static double km2m(double km) {
        return km * 1000;
    }
}
