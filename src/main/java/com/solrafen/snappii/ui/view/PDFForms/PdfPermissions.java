/*
 * Holds the permission flags a PDF viewer script reports as JSON, which the bridge classes here
 * parse through fromJson and then reduce to one boolean with isAnythingPermitted. Each flag starts
 * as true and rawPermissions as -1, so a report that names nothing means no restriction.
 */
package com.solrafen.snappii.ui.view.PDFForms;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class PdfPermissions {
    /**
     * Kept as -1 whenever the JSON has no rawPermissions key.
     */
    public int rawPermissions = -1;
    public boolean allowPrint = true;
    public boolean allowModify = true;
    public boolean allowExtractContent = true;
    public boolean allowModifyTextAnnotations = true;
    public boolean allowCreateFormFields = true;
    public boolean allowFillFormFields = true;


    /**
     * Any flag whose key is missing stays true, while a present key is read as a boolean, so
     * {"allowPrint":false} gives only allowPrint false.
     */
    public static PdfPermissions fromJson(String json) {
        PdfPermissions permissions = new PdfPermissions();
        JsonObject parsed = new JsonParser().parse(json).getAsJsonObject();
        permissions.rawPermissions = parsed.has("rawPermissions") ? parsed.get("rawPermissions").getAsInt() : -1;
        permissions.allowPrint = !parsed.has("allowPrint") || parsed.get("allowPrint").getAsBoolean();
        permissions.allowModify = !parsed.has("allowModify") || parsed.get("allowModify").getAsBoolean();
        permissions.allowExtractContent = !parsed.has("allowExtractContent") || parsed.get("allowExtractContent").getAsBoolean();
        permissions.allowModifyTextAnnotations = !parsed.has("allowModifyTextAnnotations") || parsed.get("allowModifyTextAnnotations").getAsBoolean();
        permissions.allowCreateFormFields = !parsed.has("allowCreateFormFields") || parsed.get("allowCreateFormFields").getAsBoolean();
        permissions.allowFillFormFields = !parsed.has("allowFillFormFields") || parsed.get("allowFillFormFields").getAsBoolean();
        return permissions;
    }

    /**
     * True as soon as any one of the five checked flags is false; allowPrint does not take part.
     */
    public boolean isAnythingPermitted(){
        return !allowCreateFormFields || !allowFillFormFields || !allowModify || !allowModifyTextAnnotations || !allowExtractContent;
    }
}
