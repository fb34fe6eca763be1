/*
 * Configures a map control from its JSON definition: the field that supplies each location, how
 * map pins get their icon, what the annotation popup shows and its cell size, and whether tracking
 * is on. fromJson lets the base class read the shared settings first, then reads the map-specific
 * keys; the getters only return what parsing stored. Annotation cells are built by the Config's
 * button factory, so the popup holds ordinary controls. listRepresentationControlId is not read
 * from JSON and changes only through its setter.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;

import java.util.ArrayList;
import java.util.List;

public class AdvancedMapControl extends AdvancedControlBase {

    private String locationFieldId;
    private String listRepresentationControlId;
    private List<Control> annotationControls;
    private int annotationHeight;
    private int annotationWidth;
    private String annotationViewTitle;
    private String pinIcon;
    private String pinIconField;
    private boolean enableTracking = false;
    private TrackingSettings trackingSettings ;

    public AdvancedMapControl() {
        super();
    }

    public AdvancedMapControl(Control wrappedControl) {
        super(wrappedControl);
    }

    @Override
    public void fromJson(JsonObject buttonJson, Config config, Gson gson) {
        super.fromJson(buttonJson, config, gson);

        // The title falls back to an empty string when the key is absent, while the other string
        // settings below stay null.
        annotationViewTitle = buttonJson.has("annotationViewTitle") ? buttonJson.get("annotationViewTitle").getAsString() : "";

        // Each optional key is read only when present, so a missing key leaves the field null.
        if (buttonJson.get("locationFieldId") != null)
            locationFieldId = buttonJson.get("locationFieldId").getAsString();

        if (buttonJson.get("differentMapPinsIcon") != null)
            pinIcon = buttonJson.get("differentMapPinsIcon").getAsString();

        if (buttonJson.get("mapPinsImageFieldId") != null)
            pinIconField = buttonJson.get("mapPinsImageFieldId").getAsString();

        // When annotationView is missing or an explicit JSON null, annotationControls stays null
        // and the size fields stay 0, so callers of the getters must handle both.
        if (buttonJson.get("annotationView") != null && !buttonJson.get("annotationView").isJsonNull()) {
            JsonObject annotationViewJsonObj = buttonJson.get("annotationView").getAsJsonObject();
            if (annotationViewJsonObj.get("cellHeight") != null)
                annotationHeight =  annotationViewJsonObj.get("cellHeight").getAsInt();
            if (annotationViewJsonObj.get("cellWidth") != null)
                annotationWidth = annotationViewJsonObj.get("cellWidth").getAsInt();

            // Unlike the size keys, cellControls has no presence check and must exist whenever
            // annotationView does.
            JsonArray cellControlsJsonArray = annotationViewJsonObj.get("cellControls").getAsJsonArray();
            annotationControls = new ArrayList<>();
            for (int i = 0; i < cellControlsJsonArray.size(); i++) {
                // Each cell goes through config.getButtonFromObj with the same Gson, and list
                // order follows the JSON array order.
                Control cellControl = config.getButtonFromObj(cellControlsJsonArray.get(i).getAsJsonObject(), gson);
                annotationControls.add(cellControl);
            }
        }

        // The mere presence of a tracking key turns tracking on; its value must be a JSON object.
        // Without the key, enableTracking stays false and trackingSettings stays null.
        if (buttonJson.has("tracking")) {
            enableTracking = true;
            JsonObject jsonTracking = buttonJson.get("tracking").getAsJsonObject();

            trackingSettings = new TrackingSettings();
            trackingSettings.fromJson(jsonTracking);
        }
    }

    public String getLocationFieldId() {
        return locationFieldId;
    }

    public int getAnnotationHeight() {
        return annotationHeight;
    }

    public int getAnnotationWidth() {
        return annotationWidth;
    }

    public List<Control> getAnnotationControls() {
        return annotationControls;
    }

    public String getListRepresentationControlId() {
        return listRepresentationControlId;
    }

    public void setListRepresentationControlId(String listRepresentationControlId) {
        this.listRepresentationControlId = listRepresentationControlId;
    }

    public String getPinIconField() {
        return pinIconField;
    }

    public String getPinIcon() {
        return pinIcon;
    }

    public TrackingSettings getTrackingSettings() {
        return trackingSettings;
    }

    public boolean isEnableTracking() {
        return enableTracking;
    }

    public String getAnnotationViewTitle() {
        return annotationViewTitle;
    }
}
