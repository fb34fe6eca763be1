/*
 * Parses a JSON description of a PDF into its page count and permissions, with defaults for
 * missing keys.
 */
package com.solrafen.snappii.ui.view.PDFForms;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class PdfInfo {
    public int pagesCount;
    public PdfPermissions permissions;

    public static PdfInfo fromJson(String json) {
        PdfInfo info = new PdfInfo();
        JsonParser parser = new JsonParser();
        JsonElement element = parser.parse(json);
        // If the top-level JSON value is not an object, getAsJsonObject throws.
        JsonObject jobject = element.getAsJsonObject();

        // When the key is missing, permissions gets a default PdfPermissions, so it is never null
        // after fromJson.
        if (jobject.has("permissions")) {
            // The nested object is turned back into a string and parsed again by
            // PdfPermissions.fromJson.
            info.permissions = PdfPermissions.fromJson(jobject.get("permissions").toString());
        } else {
            info.permissions = new PdfPermissions();
        }
        if (jobject.has("numPages")) {
            info.pagesCount = jobject.get("numPages").getAsInt();
        } else {
            info.pagesCount = 0;
        }
        return info;
    }
}
