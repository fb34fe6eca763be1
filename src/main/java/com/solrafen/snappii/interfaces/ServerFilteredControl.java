/*
 * Control whose filter values are kept per key, with readiness reported per key and one call that
 * clears them all.
 */
package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.values.SValue;

import java.util.HashMap;
import java.util.List;

public interface ServerFilteredControl {
    void setFilterValues(HashMap<String, SValue> values, String key);

    HashMap<String, SValue> getFilterValues(String key);

    List<String> getFilterVariables();

    boolean isFilterReady(String key);

    void clearFilterValues();
}
