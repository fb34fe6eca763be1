/*
 * Collects named request parameters in a mutable map through chainable adders. PostRequest reads
 * that map by reference through getParams. String-like values can also be written as URI query
 * parameters, while File and InputStream values are left out there. Keys are unique, so adding a
 * key again replaces its value.
 */
package com.solrafen.snappii.network;

import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

class RequestParams {
    private final Map<String, Object> params = new HashMap<String, Object>();

    public RequestParams() {
    }

    public RequestParams command(String command) {
        params.put("cmd", command);
        return this;
    }

    public RequestParams add(String key, String value) {
        params.put(key, value);
        return this;
    }

    public RequestParams add(String key, Boolean value) {
        // Stored as "true" or "false" text; a null Boolean throws NullPointerException.
        params.put(key, value.toString());
        return this;
    }

    public RequestParams add(String key, Object value) {
        params.put(key, value);
        return this;
    }

    /**
     * Skips null, File and InputStream values and converts the rest with toString, e.g. an Integer
     * 5 becomes "5".
     */
    private Map<String, String> getStringParams() {
        Map<String, String> stringParams = new HashMap<String, String>();
        for (String key : params.keySet()) {
            Object object = params.get(key);
            if (object != null && !(object instanceof File) && !(object instanceof InputStream)) {
                stringParams.put(key, object.toString());
            }
        }
        return stringParams;
    }

    /**
     * Returns the live map itself, so changes made through it show up in this object.
     */
    public Map<String, Object> getParams() {
        return params;
    }

    public void addToUri(Uri.Builder uri) {
        Map<String, String> stringParams = getStringParams();
        for (String key : stringParams.keySet()) {
            uri.appendQueryParameter(key, stringParams.get(key));
        }
    }

    @Override
    public String toString() {
        Uri.Builder builder = new Uri.Builder();
        addToUri(builder);
        return builder.build().getEncodedQuery();
    }

    public Object get(String key) {
        return params.get(key);
    }

    public boolean has(String key) {
        return params.containsKey(key);
    }
}
