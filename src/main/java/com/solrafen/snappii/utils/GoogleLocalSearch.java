/*
 * Builds request urls for a nearby text search, a place's details and a web search, and turns
 * their JSON answers into Business objects. The place id that getBusinessesList stores as Google
 * reference is what getPlaceDetailsUrl takes, and addInfoToBusiness merges the details answer into
 * that same Business. Web search answers go through getResultsByGoogleSearch instead. No state is
 * kept between calls, and every url reads the manifest values again.
 */
package com.solrafen.snappii.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Address;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.config.controls.Phone;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * Google Places (text search, details) and Custom Search urls and their JSON answers as {@link Business} items.
 * The services' addresses (googlePlacesUrl, googleSearchUrl), the API key and the search engine id come from the
 * manifest's meta-data.
 */
public class GoogleLocalSearch {

    /**
     * Shape of a JSON-to-businesses mapper; getBusinessesList and getResultsByGoogleSearch take a
     * String and return a list, so references to them fit it.
     */
    public interface SearchResultParser {
        List<Business> parse(String json) throws UnsupportedEncodingException;
    }

    /**
     * The query is URL-encoded here, so pass it raw; the location is the search center, with a
     * fixed radius of 50000 and the API key appended. Doubles print in Java's own format, e.g.
     * 12.5 and -3 give location=12.5,-3.0.
     */
    public static String getNearByUrl(double latitude, double longitude, String query) throws UnsupportedEncodingException {
        return getMetaData("googlePlacesUrl") + "textsearch/json?query=" + URLEncoder.encode(query, "UTF-8")
                + "&location=" + latitude + "," + longitude + "&radius=50000&key=" + getMetaData("com.google.android.geo.API_KEY");
    }

    /**
     * The reference is appended as it is; getBusinessesList fills it from a result's place_id.
     */
    public static String getPlaceDetailsUrl(String reference) {
        return getMetaData("googlePlacesUrl") + "details/json?placeid=" + reference + "&key=" + getMetaData("com.google.android.geo.API_KEY");
    }

    /**
     * Unlike getNearByUrl, this method does not encode the query, so the caller must pass it
     * already URL-encoded; the search engine id goes in as cx.
     */
    public static String getWebSearchUrl(String encodedQuery) {
        return getMetaData("googleSearchUrl") + "?q=" + encodedQuery + "&key=" + getMetaData("com.google.android.geo.API_KEY")
                + "&cx=" + getMetaData("googleSearchEngineId");
    }

    public static List<Business> getBusinessesList(String json) {
        // Malformed JSON or a non-object root throws from Gson; a missing results array gives an
        // empty, immutable list.
        JsonArray results = new JsonParser().parse(json).getAsJsonObject().getAsJsonArray("results");
        if (results == null) {
            return Collections.emptyList();
        }
        List<Business> businesses = new ArrayList<>();
        for (JsonElement element : results) {
            JsonObject place = element.getAsJsonObject();
            Business business = new Business();
            // Missing or null fields become empty strings through getString; the place id fills
            // both the id and the Google reference.
            business.setId(getString(place, "place_id"));
            business.setGoogleReference(getString(place, "place_id"));
            business.setName(getString(place, "name"));
            business.setLogo(getString(place, "icon"));
            Address address = new Address();
            address.setStreet(getString(place, "formatted_address"));
            // Each result needs geometry.location with lat and lng, else this throws and no list
            // is returned.
            JsonObject location = place.getAsJsonObject("geometry").getAsJsonObject("location");
            address.setLatitude(location.get("lat").getAsDouble());
            address.setLongitude(location.get("lng").getAsDouble());
            List<Address> addresses = new ArrayList<>();
            addresses.add(address);
            business.setAddresses(addresses);
            // Distance is worked out once here, from the single address built above.
            business.setDistance(DistanceUtils.calcDistanceFromCurrentLocation(address));
            businesses.add(business);
        }
        return businesses;
    }

    /**
     * Changes and returns the same Business; only fields the details answer holds are overwritten,
     * so a missing website leaves the url as it was.
     */
    public static Business addInfoToBusiness(Business business, String json) {
        JsonObject result = new JsonParser().parse(json).getAsJsonObject().getAsJsonObject("result");
        if (result == null) {
            return business;
        }
        if (result.has("website")) {
            business.setUrl(getString(result, "website"));
        }
        // Only the first address's street is replaced, and only when the business has an address
        // to update.
        if (result.has("formatted_address") && business.getAddresses() != null && !business.getAddresses().isEmpty()) {
            business.getAddresses().get(0).setStreet(getString(result, "formatted_address"));
        }
        if (result.has("formatted_phone_number")) {
            // A found phone replaces the whole phones list with one entry of type phone.
            Phone phone = new Phone();
            phone.setNumber(getString(result, "formatted_phone_number"));
            phone.setType("phone");
            List<Phone> phones = new ArrayList<>();
            phones.add(phone);
            business.setPhones(phones);
        }
        return business;
    }

    public static List<Business> getResultsByGoogleSearch(String json) {
        // Web results carry no id or address; title, link and snippet become name, url and
        // description.
        JsonArray items = new JsonParser().parse(json).getAsJsonObject().getAsJsonArray("items");
        if (items == null) {
            return Collections.emptyList();
        }
        List<Business> results = new ArrayList<>();
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            Business business = new Business();
            business.setName(getString(item, "title"));
            business.setUrl(getString(item, "link"));
            business.setDescription(getString(item, "snippet"));
            results.add(business);
        }
        return results;
    }

    private static String getString(JsonObject object, String name) {
        JsonElement element = object.get(name);
        // Absent and JSON null fields both give an empty string, so callers never get null.
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    private static String getMetaData(String name) {
        Context context = SnappiiApplication.getContext();
        try {
            // The package's meta-data is read anew on each call; one url needs two or three such
            // reads.
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // String.valueOf turns non-text meta-data such as numbers into text; a missing bundle
            // or key gives an empty string, which then sits in the url as is.
            return metaData != null && metaData.get(name) != null ? String.valueOf(metaData.get(name)) : "";
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e);
            return "";
        }
    }
}
