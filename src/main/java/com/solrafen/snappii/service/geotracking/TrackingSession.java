/*
 * Carries the settings of one geotracking session between components: ids, the update and
 * server-sync intervals, the target table, the user, the start time, a notification flag and an
 * extra attribute mapping. Parcelable is implemented by hand, so the Parcel constructor must read
 * fields in exactly the order writeToParcel writes them. putExtra and extractResult move the
 * session through an Intent as a marshalled byte array under the "TRACKING_SESSION" key, not as a
 * Parcelable extra.
 */
package com.solrafen.snappii.service.geotracking;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class TrackingSession implements Parcelable {

    private String sessionId;
    private String controlId;
    private long synchServerIntervalMillis;
    private long intervalUpdateMillis;
    private String dynamoTableName;
    private String dataSourceId;
    private String userId;
    private boolean showNotification;
    private String startTime;
    /**
     * Extra attribute name to value pairs; TrackingTask copies this map onto every stored location
     * record.
     */
    private HashMap<String, String> dataMapping;

    public TrackingSession(String sessionId, String controlId,
                           long intervalUpdateMillis, long synchServerIntervalMillis,
                           String dynamoTableName, String dataSourceId,
                           String userId, String startTime, boolean showNotification,
                           HashMap<String, String> dataMapping) {
        this.sessionId = sessionId;
        this.controlId = controlId;
        this.intervalUpdateMillis = intervalUpdateMillis;
        this.synchServerIntervalMillis = synchServerIntervalMillis;
        this.dynamoTableName = dynamoTableName;
        this.dataSourceId = dataSourceId;
        this.userId = userId;
        this.startTime = startTime;
        this.showNotification = showNotification;
        this.dataMapping = dataMapping;
    }

    /**
     * Needed for Parcelable Creator
     *
     * @param in incoming parcel
     */
    protected TrackingSession(Parcel in) {
        // Reads in the same order writeToParcel writes, where intervalUpdateMillis comes before
        // synchServerIntervalMillis, unlike the field declarations; changing the order on only one
        // side would silently swap the two longs.
        this.sessionId = in.readString();
        this.controlId = in.readString();
        this.intervalUpdateMillis = in.readLong();
        this.synchServerIntervalMillis = in.readLong();
        this.dynamoTableName = in.readString();
        this.dataSourceId = in.readString();
        this.userId = in.readString();
        this.startTime = in.readString();
        // The boolean travels as one byte, 1 for true and 0 for false.
        this.showNotification = in.readByte() != 0;
        // The map is encoded as its size followed by key, value pairs: {a=1, b=2} is written as 2,
        // "a", "1", "b", "2" and read back with two loop passes. A size of 0 yields an empty map
        // rather than null.
        int size = in.readInt();
        HashMap<String, String> mapping = new HashMap<>();
        for (int i = 0; i < size; i++) {
            mapping.put(in.readString(), in.readString());
        }
        this.dataMapping = mapping;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.sessionId);
        dest.writeString(this.controlId);
        dest.writeLong(this.intervalUpdateMillis);
        dest.writeLong(this.synchServerIntervalMillis);
        dest.writeString(this.dynamoTableName);
        dest.writeString(this.dataSourceId);
        dest.writeString(this.userId);
        dest.writeString(this.startTime);
        dest.writeByte((byte) (this.showNotification ? 1 : 0));
        // The count goes first so the reading constructor knows how many pairs follow; HashMap
        // iteration order does not matter because each pair is put back by its key.
        dest.writeInt(dataMapping.size());
        for (Map.Entry<String, String> entry : dataMapping.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TrackingSession> CREATOR = new Creator<TrackingSession>() {
        @Override
        public TrackingSession createFromParcel(Parcel source) {
            return new TrackingSession(source);
        }

        @Override
        public TrackingSession[] newArray(int size) {
            return new TrackingSession[size];
        }
    };

    public String getSessionId() {
        return sessionId;
    }

    public long getIntervalUpdateMillis() {
        return intervalUpdateMillis;
    }

    public String getDynamoTableName() {
        return dynamoTableName;
    }

    public long getSynchServerIntervalMillis() {
        return synchServerIntervalMillis;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public String getUserId() {
        return userId;
    }

    public String getStartTime() {
        return startTime;
    }

    public HashMap<String, String> getDataMapping() {
        return dataMapping;
    }

    /**
     * Check if intent related to geotracking
     *
     * @param intent that maybe with certain extras
     */
    public static boolean hasResult(Intent intent) {
        // Only the presence of the key is checked, not the type of the stored extra.
        return intent != null && intent.hasExtra("TRACKING_SESSION");
    }

    /**
     * Extract result data that it contains
     *
     * @param intent with certain extras
     * @return Object contained in intent with key "TRACKING_SESSION", or null if there is none
     */
    public static TrackingSession extractResult(Intent intent) {
        TrackingSession trackingSession = null;
        if (hasResult(intent)) {
            // The bytes must come from putExtra's marshall, since they are decoded with the same
            // field layout.
            byte[] byteArray = intent.getByteArrayExtra("TRACKING_SESSION");
            Parcel trackingSessionData = Parcel.obtain();
            trackingSessionData.unmarshall(byteArray, 0, byteArray.length);
            // unmarshall leaves the read position at the end of the data, so it is rewound before
            // the constructor starts reading.
            trackingSessionData.setDataPosition(0);
            trackingSession = CREATOR.createFromParcel(trackingSessionData);
        }
        return trackingSession;
    }

    /**
     * Put TrackingSession object as extra to intent ready to broadcast
     *
     * @param intent          with certain action ready to be broadcast
     * @param trackingSession geotracking session object
     */
    public static void putExtra(final Intent intent, final TrackingSession trackingSession) {
        // Flattens the session into raw bytes so the extra is a plain byte array; receivers decode
        // it with extractResult.
        Parcel trackingSessionData = Parcel.obtain();
        trackingSession.writeToParcel(trackingSessionData, 0);
        trackingSessionData.setDataPosition(0);
        intent.putExtra("TRACKING_SESSION", trackingSessionData.marshall());
    }
}
