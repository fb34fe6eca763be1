/*
 * Each request is matched on the end of its path, answered under the server's lock from places,
 * and sent as JSON; a path matching none of the three gets 404 with no body.
 */
package com.solrafen.snappii.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for Google Places (text search, place details) and Google Custom Search, the services that
 * utils.GoogleLocalSearch builds its URLs for (the manifest's googlePlacesUrl and googleSearchUrl meta-data point
 * here). Test code (stubs/server): a small HTTP server on 127.0.0.1 that answers from the places handed to it
 * (addPlace), in the JSON that GoogleLocalSearch's parsers read:
 * - maps/api/place/textsearch/json?query=&location=lat,lng&radius=: the places whose name or type holds every word
 *   of the query (a word "-x" leaves out those that hold x), within radius meters of location, nearest first;
 * - maps/api/place/details/json?placeid=: the place's address, phone and website;
 * - customsearch/v1?q=: the places' web sites (a "site:host" word keeps those on that host) whose name or type holds
 *   every other word.
 */
public class PlacesServer extends LoopbackServer<PlacesServer> {
    private static final double EARTH_RADIUS_M = 6371008.8;

    private static class Place {
        String id;
        String name;
        List<String> types;
        double latitude;
        double longitude;
        String address;
        String phone;
        String website;
    }

    private int nextId = 1;
    private final List<Place> places = new ArrayList<>();

    /** A place of the given types (such as "cafe", "pharmacy"); address, phone and website may be null. */
    public synchronized void addPlace(String name, String types, double latitude, double longitude,
                                      String address, String phone, String website) {
        Place place = new Place();
        place.id = "place-" + nextId++;
        place.name = name;
        place.types = Arrays.asList(types.split(","));
        place.latitude = latitude;
        place.longitude = longitude;
        place.address = address;
        place.phone = phone;
        place.website = website;
        places.add(place);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Map<String, String> p = new HashMap<>();
        SnappiiServer.parseQuery(uri.getRawQuery(), p);
        String path = uri.getPath();
        JsonObject answer;
        synchronized (this) {
            // Neither a key nor cx is read here, while the Places and Custom Search services
            // refuse requests without a valid key, and Custom Search also without cx.
            answer = path.endsWith("/place/textsearch/json") ? textSearch(p)
                    : path.endsWith("/place/details/json") ? details(p.get("placeid"))
                    : path.endsWith("/customsearch/v1") ? webSearch(p.get("q"))
                    : null;
        }
        byte[] body = answer == null ? new byte[0] : new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject textSearch(Map<String, String> p) {
        if (p.get("query") == null || p.get("query").trim().isEmpty()) {
            return SnappiiServer.obj("results", new JsonArray(), "status", "INVALID_REQUEST");
        }
        List<Place> found = new ArrayList<>();
        String[] location = p.getOrDefault("location", "").split(",");
        double radius = p.containsKey("radius") ? Double.parseDouble(p.get("radius")) : Double.MAX_VALUE;
        for (Place place : places) {
            if (matches(place, p.get("query"))
                    && (location.length < 2 || distance(place, location) <= radius)) {
                found.add(place);
            }
        }
        if (location.length == 2) {
            found.sort(Comparator.comparingDouble(place -> distance(place, location)));
        }
        // Every match goes into one answer with no next_page_token, where Places text search gives
        // at most 20 results a page.
        JsonArray results = new JsonArray();
        for (Place place : found) {
            results.add(json(place));
        }
        return SnappiiServer.obj("results", results, "status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
    }

    private JsonObject details(String placeId) {
        for (Place place : places) {
            if (place.id.equals(placeId)) {
                JsonObject result = json(place);
                if (place.phone != null) {
                    result.addProperty("formatted_phone_number", place.phone);
                }
                if (place.website != null) {
                    result.addProperty("website", place.website);
                }
                return SnappiiServer.obj("result", result, "status", "OK");
            }
        }
        return SnappiiServer.obj("status", placeId == null ? "INVALID_REQUEST" : "NOT_FOUND");
    }

    private JsonObject webSearch(String q) {
        StringBuilder words = new StringBuilder();
        String site = null;
        for (String word : (q == null ? "" : q).trim().split("\\s+")) {
            if (word.startsWith("site:")) {
                site = word.substring("site:".length()).replaceFirst("^\\w+://", "").replaceFirst("/.*$", "");
            } else {
                words.append(word).append(' ');
            }
        }
        // All matching sites are returned at once, where Custom Search gives at most 10 items a
        // request.
        JsonArray items = new JsonArray();
        for (Place place : places) {
            String host = place.website == null ? null : URI.create(place.website).getAuthority();
            if (host != null && (site == null || host.equalsIgnoreCase(site) || host.endsWith("." + site))
                    && matches(place, words.toString())) {
                items.add(SnappiiServer.obj("title", place.name, "link", place.website, "snippet", place.address));
            }
        }
        JsonObject answer = SnappiiServer.obj("kind", "customsearch#search");
        if (items.size() > 0) {
            answer.add("items", items);
        }
        return answer;
    }

    /** Every word of the query is in the place's name or one of its types; none of its "-word"s is. */
    private static boolean matches(Place place, String query) {
        StringBuilder text = new StringBuilder(place.name);
        for (String type : place.types) {
            text.append(' ').append(type.replace('_', ' '));
        }
        String haystack = text.toString().toLowerCase(Locale.ROOT);
        for (String word : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            boolean excluded = word.startsWith("-");
            String term = excluded ? word.substring(1) : word;
            if (!term.isEmpty() && haystack.contains(term) == excluded) {
                return false;
            }
        }
        return true;
    }

    private static double distance(Place place, String[] location) {
        double lat = Math.toRadians(Double.parseDouble(location[0]));
        double lng = Math.toRadians(Double.parseDouble(location[1]));
        double placeLat = Math.toRadians(place.latitude);
        double dLat = placeLat - lat;
        double dLng = Math.toRadians(place.longitude) - lng;
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat) * Math.cos(placeLat) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static JsonObject json(Place place) {
        JsonArray types = new JsonArray();
        for (String type : place.types) {
            types.add(type);
        }
        return SnappiiServer.obj("place_id", place.id, "name", place.name, "formatted_address", place.address,
                "types", types, "geometry", SnappiiServer.obj("location",
                        SnappiiServer.obj("lat", place.latitude, "lng", place.longitude)));
    }
}
