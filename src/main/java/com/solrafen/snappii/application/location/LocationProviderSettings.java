/*
 * Immutable set of location request options built through a builder. The builder starts from high
 * accuracy, a 60000 ms update interval, a 30000 ms fastest interval, a 120000 ms max interval and
 * two retries. Only the two intervals can be changed; accuracy, max interval and retry count
 * always keep their defaults.
 */
package com.solrafen.snappii.application.location;

import com.google.android.gms.location.LocationRequest;

public class LocationProviderSettings {
    private int requestAccuracy;
    private long requestUpdateInterval;
    private long requestFastestUpdateInterval;
    /**
     * Longest wait allowed between updates; the current location provider uses it as the stream
     * timeout.
     */
    private long requestMaxUpdateInterval;
    /**
     * Number of times a failed update stream is resubscribed before its error is passed on.
     */
    private int requestRetryCount;

    private LocationProviderSettings(int requestAccuracy, long requestUpdateInterval, long requestFastestUpdateInterval, long requestMaxUpdateInterval, int requestRetryCount) {
        this.requestAccuracy = requestAccuracy;
        this.requestUpdateInterval = requestUpdateInterval;
        this.requestFastestUpdateInterval = requestFastestUpdateInterval;
        this.requestMaxUpdateInterval = requestMaxUpdateInterval;
        this.requestRetryCount = requestRetryCount;
    }

    public int getRequestAccuracy() {
        return requestAccuracy;
    }

    public long getRequestUpdateInterval() {
        return requestUpdateInterval;
    }

    public long getRequestFastestUpdateInterval() {
        return requestFastestUpdateInterval;
    }

    public long getRequestMaxUpdateInterval() {
        return requestMaxUpdateInterval;
    }

    public int getRequestRetryCount() {
        return requestRetryCount;
    }

    public static final class Builder {
        private int accuracy = LocationRequest.PRIORITY_HIGH_ACCURACY;
        private long updateInterval = 60000;
        private long fastestUpdateInterval = 30000;
        private long maxUpdateInterval = 120000;
        private int retryCount = 2;

        public Builder setFastestUpdateInterval(long fastestUpdateInterval) {
            this.fastestUpdateInterval = fastestUpdateInterval;
            return this;
        }

        public Builder setUpdateInterval(long updateInterval) {
            this.updateInterval = updateInterval;
            return this;
        }

        public LocationProviderSettings build() {
            return new LocationProviderSettings(accuracy, updateInterval, fastestUpdateInterval, maxUpdateInterval, retryCount);
        }
    }

    /**
     * Settings that keep every builder default.
     */
    public static final LocationProviderSettings DEFAULT = new Builder().build();
}
