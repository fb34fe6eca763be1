/*
 * Handles locations: parses coordinate text into SLocationValue, builds static map image urls,
 * turns coordinates into addresses and back with Android's Geocoder, and decides whether a new
 * device fix should replace the current one. Geocoder calls run synchronously and catch every
 * exception. They log it and return null or an empty string, so callers must expect empty results.
 * The methods share no state besides the constants.
 */
package com.solrafen.snappii.utils;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.values.SLocationValue;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Locations: parsing "latitude,longitude" texts, addresses through Android's Geocoder, map images.
 */
public final class LocationUtils {

    /**
     * Size used by getMapImageUrlDefaultSize.
     */
    private static final int DEFAULT_MAP_WIDTH = 600;
    private static final int DEFAULT_MAP_HEIGHT = 300;
    /**
     * Two minutes in milliseconds; fixes further apart than this in time are judged by age alone
     * in isBetterLocation.
     */
    private static final long SIGNIFICANT_TIME = 2 * 60 * 1000;
    /**
     * Accuracy gap, in meters as Location reports it, beyond which a newer fix from a different
     * provider loses; from the same provider it can still win.
     */
    private static final int SIGNIFICANT_ACCURACY = 200;

    private LocationUtils() {
    }

    /**
     * Parses "latitude{delimiter}longitude" (the delimiter is "," when null or empty).
     *
     * @return the location, null when the text holds none
     */
    public static SLocationValue parseLocation(String text, String delimiter) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        // Pattern.quote makes the delimiter literal, so a regex character such as | splits as
        // itself; parts beyond the second are ignored, e.g. 1,2,3 gives (1, 2).
        String[] parts = text.split(StringUtils.isEmpty(delimiter) ? "," : java.util.regex.Pattern.quote(delimiter));
        if (parts.length < 2) {
            return null;
        }
        try {
            SLocationValue value = new SLocationValue();
            // Parts are trimmed, so "12.5, -3" parses as 12.5 and -3.0; a non-number in either
            // part makes the whole text unparsable.
            value.setLatitude(Double.parseDouble(parts[0].trim()));
            value.setLongitude(Double.parseDouble(parts[1].trim()));
            value.setEmpty(false);
            return value;
        } catch (NumberFormatException e) {
            Timber.w("Not a location: %s", text);
            return null;
        }
    }

    public static String getMapImageUrl(double latitude, double longitude, int width, int height) {
        // Locale.US keeps a dot as decimal separator so the comma between the numbers stays
        // unambiguous; %f prints six decimals, e.g. 12.500000,-3.000000.
        String center = String.format(Locale.US, "%f,%f", latitude, longitude);
        // The same center string places the marker; zoom is fixed at 15.
        return "https://maps.googleapis.com/maps/api/staticmap?center=" + center + "&zoom=15&size="
                + width + "x" + height + "&markers=" + center;
    }

    public static String getMapImageUrlDefaultSize(double latitude, double longitude) {
        return getMapImageUrl(latitude, longitude, DEFAULT_MAP_WIDTH, DEFAULT_MAP_HEIGHT);
    }

    public static Address getAddressByLocation(Location location) {
        return location == null ? null : getAddressByLocation(location.getLatitude(), location.getLongitude());
    }

    /**
     * @return the address Android's Geocoder knows at the coordinates, null when there is none
     */
    public static Address getAddressByLocation(double latitude, double longitude) {
        try {
            // Asks for at most one result; this call may block on the network, and any failure,
            // including out-of-range coordinates, ends in null.
            List<Address> addresses = new Geocoder(SnappiiApplication.getContext(), Locale.getDefault())
                    .getFromLocation(latitude, longitude, 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (Exception e) {
            Timber.w(e, "No address for %f,%f", latitude, longitude);
            return null;
        }
    }

    public static String addressToString(Address address) {
        if (address == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // getMaxAddressLineIndex is -1 for an address with no lines, so the result is then empty;
        // lines are joined with a comma and a space.
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(address.getAddressLine(i));
        }
        return sb.toString();
    }

    public static String getAddressStringByLocation(double latitude, double longitude) {
        return addressToString(getAddressByLocation(latitude, longitude));
    }

    /**
     * @return "latitude,longitude" of the address, empty when Android's Geocoder does not find it
     */
    public static String getLocationStringByAddress(String address) {
        try {
            List<Address> addresses = new Geocoder(SnappiiApplication.getContext(), Locale.getDefault())
                    .getFromLocationName(address, 1);
            if (addresses != null && !addresses.isEmpty()) {
                // Only the first match is used, and the typed address text is passed along with
                // its coordinates.
                Address found = addresses.get(0);
                return new SLocationValue(found.getLatitude(), found.getLongitude(), address).toString();
            }
        } catch (Exception e) {
            Timber.w(e, "No location for %s", address);
        }
        return "";
    }

    /**
     * The location used while the device has reported none: empty (0, 0).
     */
    public static Location getDefaultLocation() {
        Location location = new Location("default");
        location.setLatitude(0);
        location.setLongitude(0);
        return location;
    }

    /**
     * Whether the new location is better than the current one, by age, accuracy and provider.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (location == null) {
            return false;
        }
        // Any fix beats none; a current fix that Utils.isLocationEmpty reports as empty counts as
        // none.
        if (currentBestLocation == null || Utils.isLocationEmpty(currentBestLocation)) {
            return true;
        }

        // Age decides first: a fix more than two minutes newer wins and one more than two minutes
        // older loses, whatever their accuracy.
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > SIGNIFICANT_TIME;
        boolean isSignificantlyOlder = timeDelta < -SIGNIFICANT_TIME;
        boolean isNewer = timeDelta > 0;
        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Smaller accuracy values mean more accurate fixes; the int cast drops fractions, so a 0.5
        // gap counts as equal.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > SIGNIFICANT_ACCURACY;
        boolean isFromSameProvider = StringUtils.equals(location.getProvider(), currentBestLocation.getProvider());

        // Example: a fix 30 s newer with accuracy 50 against 20 gives delta 30, less accurate but
        // within 200, so it wins only when both come from the same provider.
        return isMoreAccurate
                || (isNewer && !isLessAccurate)
                || (isNewer && !isSignificantlyLessAccurate && isFromSameProvider);
    }
}
