/*
 * Gson-mapped application info, with each field bound through its SerializedName key. The nested
 * IAP carries the trial state and its expiry date.
 */
package com.solrafen.snappii.application;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Date;

public class AppInfo {

    @SerializedName("iTunesVersion")
    private String iTunesVersion;

    @SerializedName("iap")
    private IAP iap;

    @SerializedName("version")
    private long version;

    public String getITunesVersion() {
        return iTunesVersion;
    }

    public long getVersion() {
        return version;
    }

    public IAP getIap() {
        return iap;
    }

    public static class IAP {
        @SerializedName("isTrialActive")
        private boolean isTrialActive;

        @SerializedName("trialExpirationDate")
        private Date trialExpirationDate;

        /**
         * Reports the raw isTrialActive value from the server, independent of the expiration date.
         */
        public boolean isActive() {
            return isTrialActive;
        }

        public Date getTrialExpirationDate() {
            return trialExpirationDate;
        }

        /**
         * A missing date means never expired. Expiry counts from the exact instant: when now
         * equals the expiration date, before is false, so the result is true.
         */
        public boolean isTrialExpired() {
            Date expirationDate = getTrialExpirationDate();
            if (expirationDate == null) {
                return false;
            } else {
                final Calendar calendar = Calendar.getInstance();
                final Date now = calendar.getTime();
                return !now.before(expirationDate);
            }
        }
    }
}
