/*
 * Holds one postal address with its coordinates, filled only through setters, and gives it out two
 * ways. getJson writes every field into a JSON object. toString joins the non-blank text parts
 * into one line. The two outputs read the fields separately, so a field added to the class has to
 * be added to each output that should show it.
 */
package com.solrafen.snappii.config.controls;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Address implements Serializable {

    private static final long serialVersionUID = -2237591546014183373L;

    /**
     * Text fields start as empty strings, so getJson writes "" for any field never set, and
     * toString skips it as blank.
     */
    private String id = "";
    private String businessId = "";
    private String street = "";
    private String city = "";
    private String region = "";
    private String postalCode = "";
    private String country = "";
    /**
     * The coordinates are 0.0 until set; getJson writes them as numbers, while distance stays a
     * string.
     */
    private double latitude;
    private double longitude;
    private String distance = "";

    public Address() {
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    /**
     * Puts the fields under their own names in a fixed order; a JSONException is only logged, and
     * the object is still returned with the keys put before the failure.
     */
    public JSONObject getJson() {
        JSONObject summary = new JSONObject();
        try {
            summary.put("id", id);
            summary.put("businessId", businessId);
            summary.put("street", street);
            summary.put("city", city);
            summary.put("region", region);
            summary.put("postalCode", postalCode);
            summary.put("country", country);
            // put with a double throws JSONException for NaN or infinite values; the catch then
            // returns the object without latitude and every key after it.
            summary.put("latitude", latitude);
            summary.put("longitude", longitude);
            summary.put("distance", distance);
        } catch (JSONException e) {
            Timber.e(e.getMessage());
        }
        return summary;
    }

    @Override
    public String toString() {
        // Joins street, city, region, postal code and country, in that order, trimmed; e.g. street
        // " 5 Main St ", city "", region "CA" and the rest blank give "5 Main St, CA".
        StringBuilder sb = new StringBuilder();
        for (String part : new String[]{street, city, region, postalCode, country}) {
            if (StringUtils.isNotBlank(part)) {
                // The separator goes in only when something is already written, so there is never
                // a leading or trailing comma; all parts blank gives "". isNotBlank is also false
                // for a null part.
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(part.trim());
            }
        }
        return sb.toString();
    }
}
