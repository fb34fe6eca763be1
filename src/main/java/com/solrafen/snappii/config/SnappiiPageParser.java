/*
 * Builds a `SnappiiPage` from a JSON object, using the supplied Gson instance.
 */
package com.solrafen.snappii.config;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.controls.SnappiiPage;

public interface SnappiiPageParser {
    SnappiiPage parse(JsonObject jsonObject, Gson gson);
}
