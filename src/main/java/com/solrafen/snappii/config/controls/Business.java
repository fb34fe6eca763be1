/*
 * Holds one business record with its phones, emails and addresses, and converts it to and from
 * JSON and from an XML listing. getBusinessesFromXml runs a SAX parse through BusinessXMLParser,
 * gives each business a distance from its first address, and wraps the results with the parser's
 * total in a BusinessList. getJson and getBusinessFromJson work as a pair: quotes in the name and
 * description are written as &quot; and turned back on reading, and the business distance is not
 * written but recomputed from the first address when read. Both static readers log any failure and
 * return null instead of throwing.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.interfaces.HasDistance;
import com.solrafen.snappii.utils.DistanceUtils;
import com.solrafen.snappii.utils.Utils;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;

import timber.log.Timber;

/**
 * getDistance fulfils HasDistance by returning whatever distance was last set by setDistance or by
 * one of the static readers.
 */
public class Business implements HasDistance, Serializable {

    /**
     * A fresh object has id "0" and empty text fields, so getJson can call replace on name and
     * description even if no setter ran; the three lists start null, and getJson skips them while
     * null.
     */
    private String id = "0";// Unique business id
    private String appId = ""; // Application unique ID
    private String name = ""; // Name of business
    private String url = ""; // Web address of business
    private String logo = ""; // URL to logo image of business
    private String description = ""; // Descriptive details of business
    private List<Phone> phones;
    private List<Email> emails;
    private List<Address> addresses;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getLogo() {
        return logo;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setPhones(List<Phone> phones) {
        this.phones = phones;
    }

    public List<Phone> getPhones() {
        return phones;
    }

    /**
     * Takes ArrayList rather than List, which is why getBusinessFromJson builds its email list as
     * an ArrayList.
     */
    public void setEmails(ArrayList<Email> emails) {
        this.emails = emails;
    }

    public List<Email> getEmails() {
        return emails;
    }

    public void setAddresses(List<Address> addresses) {
        this.addresses = addresses;
    }

    public List<Address> getAddresses() {
        return addresses;
    }

    /**
     * Returns null when the parse throws; otherwise a BusinessList of every business the parser
     * collected plus the total it reported.
     */
    public static BusinessList getBusinessesFromXml(String xmlString) {
        BusinessXMLParser myParser = new BusinessXMLParser();
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // the parser reads local names, which a parser gives only when namespace aware (Android's is by default)
        spf.setNamespaceAware(true);

        // Keep external entities from being resolved; ignored where the parser doesn't support it
        try {
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ignored) {
        }

        try {
            spf.newSAXParser().parse(new InputSource(new StringReader(xmlString)), myParser);
        } catch (Exception e1) {
            Timber.e(e1, "On GetBusinessListFromXml");
            return null;
        }

        // Distance comes from the first address only; a business with no addresses keeps the
        // default 0.0.
        List<Business> bList = myParser.getBizList();
        for (Business b:bList){
            if (b.getAddresses() != null && !b.getAddresses().isEmpty())
              b.setDistance(DistanceUtils.calcDistanceFromCurrentLocation(b.getAddresses().get(0)));
        }

        return new BusinessList(bList, myParser.getTotal());
    }




    /**
     * Nested records come from each item's own getJson. A JSONException is logged and the object
     * built so far is still returned. Example: a name of He said "hi" is written as He said
     * &quot;hi&quot;.
     */
    public String getJson (){
        JSONObject jsonObj = new JSONObject();
        try {

            jsonObj.put("appId", this.getAppId());
            jsonObj.put("description", this.getDescription().replace("\"", "&quot;"));
            jsonObj.put("id", this.getId());
            jsonObj.put("logo", this.getLogo());
            jsonObj.put("name", this.getName().replace("\"", "&quot;"));
            jsonObj.put("url", this.getUrl());

            // Each list key is left out when its list is null or empty, and getBusinessFromJson
            // treats a missing key as no list.
            if (addresses != null && !addresses.isEmpty()) {
                JSONArray addrs = new JSONArray();
                for (Address address : addresses) {
                    addrs.put(address.getJson());
                }
                jsonObj.put("addresses", addrs);
            }

            if (phones != null && !phones.isEmpty()) {
                JSONArray arr = new JSONArray();
                for (Phone phone : phones) {
                    arr.put(phone.getJson());
                }
                jsonObj.put("phones", arr);
            }

            if (emails != null && !emails.isEmpty()) {
                JSONArray arr = new JSONArray();
                for (Email email : emails) {
                    arr.put(email.getJson());
                }
                jsonObj.put("emails", arr);
            }
        } catch (JSONException jsonex){
            Timber.e(jsonex.getMessage());
        }

        return jsonObj.toString();
    }

    /**
     * Every scalar key must be present: Gson's get returns null for a missing key, so the
     * following getAsString throws and the method logs and returns null. The same holds for each
     * key inside the address, phone and email rows.
     */
    public static Business getBusinessFromJson (String json){
        try {
            JsonElement jElement = new JsonParser().parse(json);

            Business obj = new Business();
            obj.setAppId(jElement.getAsJsonObject().get("appId").getAsString());
            // The description is passed to Utils.removeTags first and only afterwards to
            // unescapeHtml4, so entities such as the &quot; written by getJson are decoded in the
            // last step.
            obj.setDescription(StringEscapeUtils.unescapeHtml4(Utils.removeTags(jElement.getAsJsonObject().get("description").getAsString())));
            obj.setId(jElement.getAsJsonObject().get("id").getAsString());
            obj.setLogo(jElement.getAsJsonObject().get("logo").getAsString());
            String name = jElement.getAsJsonObject().get("name").getAsString();
            // Quotes escaped by getJson are restored here, before the same tag removal and entity
            // decoding that the description goes through.
            name = name.replace("&quot;", "\"");
            obj.setName(StringEscapeUtils.unescapeHtml4(Utils.removeTags(name)));
            obj.setUrl(jElement.getAsJsonObject().get("url").getAsString());

            // The lists are optional: a missing key leaves the field null, but a key whose value
            // is not an array makes getAsJsonArray throw, and the whole result becomes null.
            JsonElement addresses = jElement.getAsJsonObject().get("addresses");
            if (addresses != null) {
                JsonArray addrArray = addresses.getAsJsonArray();
                List<Address> addrs = new ArrayList<Address>();
                for (int i = 0; i < addrArray.size(); i++) {
                    JsonObject addrs_row = addrArray.get(i).getAsJsonObject();
                    Address address = new Address();
                    address.setBusinessId(addrs_row.get("businessId").getAsString());
                    address.setCity(addrs_row.get("city").getAsString());
                    address.setCountry(addrs_row.get("country").getAsString());
                    // Each address keeps its own distance, read back as a string, while the
                    // business distance is recomputed below.
                    address.setDistance(addrs_row.get("distance").getAsString());
                    address.setId(addrs_row.get("id").getAsString());
                    address.setLatitude(addrs_row.get("latitude").getAsDouble());
                    address.setLongitude(addrs_row.get("longitude").getAsDouble());
                    address.setPostalCode(addrs_row.get("postalCode").getAsString());
                    address.setRegion(addrs_row.get("region").getAsString());
                    address.setStreet(addrs_row.get("street").getAsString());

                    addrs.add(address);
                }
                obj.setAddresses(addrs);
                // Example: with addresses [A, B] the distance comes from A alone; an empty array
                // leaves it at 0.0.
                if (obj.getAddresses().size() > 0) {
                    obj.setDistance(DistanceUtils.calcDistanceFromCurrentLocation(obj.getAddresses().get(0)));
                }
            }

            JsonElement phones = jElement.getAsJsonObject().get("phones");
            if (phones != null) {
                JsonArray phnsArray = phones.getAsJsonArray();
                List<Phone> phns = new ArrayList<Phone>();
                for (int i = 0; i < phnsArray.size(); i++) {
                    JsonObject phnsrow = phnsArray.get(i).getAsJsonObject();
                    Phone phone = new Phone();
                    phone.setBusinessId(phnsrow.get("businessId").getAsString());
                    phone.setId(phnsrow.get("id").getAsString());
                    phone.setNumber(phnsrow.get("number").getAsString());
                    phone.setType(phnsrow.get("type").getAsString());

                    phns.add(phone);
                }
                obj.setPhones(phns);
            }

            JsonElement emails = jElement.getAsJsonObject().get("emails");
            if (emails != null) {
                JsonArray emailsArray = emails.getAsJsonArray();
                ArrayList<Email> ems = new ArrayList<Email>();
                for (int i = 0; i < emailsArray.size(); i++) {
                    JsonObject emrow = emailsArray.get(i).getAsJsonObject();
                    Email em = new Email();
                    em.setBusinessId(emrow.get("businessId").getAsString());
                    em.setId(emrow.get("id").getAsString());
                    em.setEmail(emrow.get("email").getAsString());

                    ems.add(em);
                }
                obj.setEmails(ems);
            }

            return  obj;

        } catch (Exception ex) {
            // Logs the full input JSON together with the exception.
            Timber.e(ex, "On parsing business from json." + json );
            return null;
        }

    }

    /**
     * Not written by getJson. It is set from the first address when a business is read from XML or
     * JSON, and stays 0.0 otherwise until setDistance is called.
     */
    private double distance;

    public void setDistance(double distance) {
        this.distance = distance;
    }

    @Override
    public double getDistance() {
        return distance;
    }

    /**
     * Neither getJson nor getBusinessFromJson handles this field, so only setGoogleReference sets
     * it.
     */
    private String googleReference;
    public String getGoogleReference() {
        return googleReference;
    }

    public void setGoogleReference(String googleReference) {
        this.googleReference = googleReference;
    }
}
