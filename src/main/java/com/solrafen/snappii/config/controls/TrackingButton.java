/*
 * Reads a tracking button's settings from JSON on top of what the superclass parses. These
 * settings are labels and images, autorun, road type, collection and sync intervals, field
 * mappings, notification and mode. Parsing is one ordered pass in fromJson. The control type is
 * chosen only after both image keys are read, and the data mapping list is rebuilt on every call.
 * The remaining methods simply expose the parsed values.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TrackingButton extends StopTrackingButton {
	/**
	 * Boxed so that an absent key stays null, which means callers that unbox these values must
	 * check for null first.
	 */
	private Long collectionTime;
	private Long synchTime;
	private String startLabel = "";
	private String stopLabel = "";
	private String startImage = "";
	private String stopImage = "";
	private boolean enableAutorun = false;
	private String roadType = "free";
	private List<TrackingDataMapping> dataMapping;
    private boolean showNotification = false;
	private String buttonMode = "StartStop";

	public TrackingButton(SnappiiButton control) {
		super(control);
	}

    public TrackingButton() {
        super();
    }

    @Override
	public void fromJson(JsonObject obj, Config config) {
		// The superclass parses first, and this override only adds the tracking keys.
		super.fromJson(obj, config);
		if (obj.has("startLabel")) {
			startLabel = obj.get("startLabel").getAsString();
		}
		if (obj.has("stopLabel")) {
			stopLabel = obj.get("stopLabel").getAsString();
		}
		if (obj.has("startImage")) {
			startImage = obj.get("startImage").getAsString();
		}
		if (obj.has("stopImage")) {
			stopImage = obj.get("stopImage").getAsString();
		}
		if (obj.has("enableAutorun")) {
			// The value must be numeric, and only 1 enables autorun, so 2 leaves it false.
			enableAutorun = obj.get("enableAutorun").getAsInt() == 1;
		}
		if (obj.has("roadType")) {
			String rt = obj.get("roadType").getAsString();
			// Only the four known road types are accepted. An unknown value such as "highway"
			// leaves the previous type in place, which is "free" by default.
			switch (rt) {
			case "bicycle":
				roadType = "bicycle";
				break;
			case "footpath":
				roadType = "footpath";
				break;
			case "road":
				roadType = "road";
				break;
			case "free":
				roadType = "free";
				break;
			default:
				break;
			}
		}

		if (obj.has("collectionTime")) {
			collectionTime = obj.get("collectionTime").getAsLong();
		}
		if (obj.has("synchTime")) {
			synchTime = obj.get("synchTime").getAsLong();
		}

		// A fresh list replaces the field on every call and is empty when "fieldsMapping" is
		// absent. Before fromJson runs, getDataMapping returns null.
		List<TrackingDataMapping> dataMapping = new ArrayList<>();
		if (obj.has("fieldsMapping")) {
			JsonArray jsonArray = obj.get("fieldsMapping").getAsJsonArray();
			for (JsonElement jsonElement : jsonArray) {
				JsonObject jsonObject = jsonElement.getAsJsonObject();
				// An entry that lacks either key is skipped rather than rejected. Every element
				// must still be a JSON object, or getAsJsonObject throws.
				if (!jsonObject.has("formulaField") || !jsonObject.has("dataSourceField")) {
					continue;
				}

				String formula = jsonObject.get("formulaField").getAsString();

				String fieldId = jsonObject.get("dataSourceField").getAsString();
				// Strips the angle brackets around the id, so "<42>" becomes "42".
				fieldId = fieldId.replace("<", "");
				fieldId = fieldId.replace(">", "");

				TrackingDataMapping trackingDataMapping = new TrackingDataMapping();
				trackingDataMapping.setFormula(formula);
				trackingDataMapping.setFieldId(fieldId);
				dataMapping.add(trackingDataMapping);
			}
		}
		this.dataMapping = dataMapping;

        if (obj.has("showNotification")) {
            setShowNotification(obj.get("showNotification").getAsInt() == 1);
        }
		// This step must follow the image parsing, because the getters return the values just
		// read. isNotBlank treats null, empty and whitespace alike, so "a.png" with a blank stop
		// image gives a text button.
		if (StringUtils.isNotBlank(getStartImage()) && StringUtils.isNotBlank(getStopImage())) {
			setControlType(ControlType.BUTTON_IMAGE);
		} else {
			setControlType(ControlType.BUTTON_TEXT);
		}

		if (obj.has("trackingButtonMode")) {
			// Only the exact text "Start" selects start-only mode. Any other present value falls
			// back to "StartStop", and an absent key keeps the current mode.
			buttonMode = "Start".equals(obj.get("trackingButtonMode").getAsString()) ? "Start" : "StartStop";
		}
	}

	public String getStartImage() {
		return startImage;
	}

	public String getStopLabel() {
		return stopLabel;
	}

	public String getStartLabel() {
		return startLabel;
	}

	public String getStopImage() {
		return stopImage;
	}

	public Long getCollectionTime() {
		return collectionTime;
	}

	public Long getSynchTime() {
		return synchTime;
	}

	public List<TrackingDataMapping> getDataMapping() {
		return dataMapping;
	}

	public boolean isShowNotification() {
		return showNotification;
	}

	public void setShowNotification(boolean value) {
		showNotification = value;
	}

	public String getButtonMode() {
		return buttonMode;
	}
}
