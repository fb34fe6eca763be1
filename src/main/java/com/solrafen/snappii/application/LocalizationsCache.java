/*
 * Contract for persisting a map of localization keys to strings.
 */
package com.solrafen.snappii.application;

import java.util.Map;

public interface LocalizationsCache {
    boolean isEmpty();

    Map<String, String> load();

    void save(Map<String, String> localizations);
}
