package com.solrafen.snappii.values;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * An offer (deal) the app's owner sent: its text, an image and a link.
 */
public class SDealValue extends SValue {

    private static final long serialVersionUID = 1729744802093471830L;

    private String notificationText;
    private String notificationImage;
    private String notificationURL;

    public SDealValue() {
        super();
    }

    /**
     * Reads the answer of the getDeals command: a JSON array of objects with
     * "notificationText", "notificationImage" and "notificationURL".
     */
    public static List<SDealValue> getDealsFromJson(String json) {
        List<SDealValue> deals = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                SDealValue deal = new SDealValue();
                deal.notificationText = item.optString("notificationText");
                deal.notificationImage = item.optString("notificationImage");
                deal.notificationURL = item.optString("notificationURL");
                deal.setTextValue(deal.notificationText);
                deals.add(deal);
            }
        } catch (JSONException e) {
            Timber.e(e, "Can't parse deals");
        }
        return deals;
    }

    protected final void copyTo(SDealValue dst) {
        super.copyTo(dst);
        dst.notificationText = notificationText;
        dst.notificationImage = notificationImage;
        dst.notificationURL = notificationURL;
    }

    @Override
    public SDealValue clone(String controlId) {
        SDealValue dst = new SDealValue();
        copyTo(dst);
        dst.setControlId(controlId);
        return dst;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public String getNotificationImage() {
        return notificationImage;
    }

    public String getNotificationURL() {
        return notificationURL;
    }
}
