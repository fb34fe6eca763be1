/*
 * Classifies the raw text of a scanned QR code, splits it into a key/value map with ZXing result
 * parsers, and renders that map as HTML for display. getType picks a QRCodeType from string
 * prefixes, parseContent dispatches to one parser per type and stores the type name under "type",
 * and toString reads that key back to choose a layout, labelling keys through the shared
 * fieldNames table. toStringShort keeps only the first rendered line. getQRCodeIdFromUrl and
 * isCoupon separately take the request parameter of a scanned link, URL-decode it and pass it
 * through Encryptor before searching the resulting text.
 */
package com.solrafen.snappii.utils;

import android.net.MailTo;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookDoCoMoResultParser;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.EmailAddressResultParser;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.GeoResultParser;
import com.google.zxing.client.result.TelParsedResult;
import com.google.zxing.client.result.TelResultParser;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.client.result.URIResultParser;
import com.google.zxing.client.result.VCardResultParser;
import com.google.zxing.client.result.VEventResultParser;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.network.transferobjects.QRCodeCoupon;

import org.apache.commons.lang3.StringUtils;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class QRCodeUtils {

    /**
     * Display labels keyed by the codes used in the parsed maps. NOTE is put twice, so the later
     * entry wins and NOTE is shown as "Memo"; keys with no entry, such as TITLE or TEXT, give null
     * from getFieldNameByCode.
     */
    public static final Map<String, String> fieldNames = new HashMap<String, String>();

    static {
        fieldNames.put("N", "Name");
        fieldNames.put("ADR", "Address");
        fieldNames.put("NOTE", "Note");
        fieldNames.put("TEL", "Phone Number");
        fieldNames.put("EMAIL", "Email Address");
        fieldNames.put("URL", "Website");
        fieldNames.put("ORG", "Company");
        fieldNames.put("SUMMARY", "Summary");
        fieldNames.put("LOCATION", "Location");
        fieldNames.put("DESCRIPTION", "Description");
        fieldNames.put("DTSTART", "Start");
        fieldNames.put("DTEND", "End");
        fieldNames.put("NOTE", "Memo");
        fieldNames.put("ltd", "Latitude");
        fieldNames.put("lng", "Longitude");
    }

    public static enum QRCodeType {
        TEXT,
        PHONE,
        GEO,
        EVENT,
        CONTACT,
        YOUTUBE,
        URL,
        EMAIL
    }

    /**
     * Returns an empty string rather than null when the key is missing.
     */
    public static String getFieldByName(JsonObject json, String name) {
        if (json.get(name) != null) {
            return json.get(name).getAsString();
        }
        return "";
    }

    public static boolean isUrl(final String value) {
        return value.toLowerCase().startsWith("http://") || value.toLowerCase().startsWith("https://");
    }

    public static boolean isPhoneNumber(final String value) {
        return value.toLowerCase().startsWith("tel:");
    }

    public static boolean isEmail(final String value) {
        return MailTo.isMailTo(value);
    }

    /**
     * The vCard and MECARD prefixes must appear at the very start and are matched
     * case-sensitively.
     */
    public static boolean isContact(final String value) {
        return isVCard(value) || isMeCard(value);
    }

    private static boolean isVCard(final String value) {
        return value.startsWith("BEGIN:VCARD");
    }

    private static boolean isMeCard(final String value) {
        return value.startsWith("MECARD");
    }

    public static boolean isGeo(final String value) {
        return value.startsWith("geo:");
    }

    public static boolean isEvent(final String value) {
        return value.startsWith("BEGIN:VEVENT");
    }

    public static boolean isYouTube(final String value) {
        return value.startsWith("http://www.youtube");
    }

    public static QRCodeType getType(final String rawText) {
        QRCodeType type = QRCodeType.TEXT;
        if (isPhoneNumber(rawText)) {
            type = QRCodeType.PHONE;
        } else if (isYouTube(rawText)) {
            type = QRCodeType.YOUTUBE;
        } else if (isUrl(rawText)) {
            type = QRCodeType.URL;
        } else if (isGeo(rawText)) {
            type = QRCodeType.GEO;
        } else if (isEvent(rawText)) {
            type = QRCodeType.EVENT;
        } else if (isContact(rawText)) {
            type = QRCodeType.CONTACT;
        } else if (isEmail(rawText)) {
            type = QRCodeType.EMAIL;
        }
        return type;
    }

    /**
     * Every case replaces result with a map holding a "type" key; CONTACT always reaches one inner
     * branch because isContact is true only when isVCard or isMeCard is, and toString relies on
     * that key being present.
     */
    public static Map<String, String> parseContent(String rawText) {
        Map<String, String> result = new HashMap<String, String>();
        switch (getType(rawText)) {
            case TEXT:
                result = parseContentText(rawText);
                break;
            case URL:
                result = parseContentUrl(rawText);
                break;
            case YOUTUBE:
                result = parseContentYoutube(rawText);
                break;
            case CONTACT:
                if (isVCard(rawText)) {
                    result = parseContentVCard(rawText);
                } else if (isMeCard(rawText)) {
                    result = parseContentMeCard(rawText);
                }
                break;
            case PHONE:
                result = parseContentTel(rawText);
                break;
            case GEO:
                result = parseContentGeo(rawText);
                break;
            case EMAIL:
                result = parseContentEmail(rawText);
                break;
            case EVENT:
                result = parseContentVEvent(rawText);
                break;
        }
        return result;
    }

    private static Map<String, String> parseContentYoutube(String rawText) {
        final Map<String, String> result = new HashMap<String, String>();
        result.put("type", QRCodeType.YOUTUBE.name());
        result.put("URL", rawText);
        return result;
    }

    private static Map<String, String> parseContentUrl(String rawText) {
        // The raw text is wrapped in a ZXing Result with no bytes, points or format, which is all
        // these parsers are given.
        final URIParsedResult uriResult = new URIResultParser().parse(new Result(rawText, null, null, null));
        final Map<String, String> result = new HashMap<String, String>();
        result.put("type", QRCodeType.URL.name());
        result.put("URL", uriResult.getURI());
        return result;
    }

    private static Map<String, String> parseContentGeo(String rawText) {
        // When the parser rejects the geo text it returns null, and the code is shown as plain
        // text instead.
        final GeoParsedResult geoResult = new GeoResultParser().parse(new Result(rawText, null, null, null));
        if (geoResult == null) {
            return parseContentText(rawText);
        }
        final Map<String, String> result = new HashMap<String, String>();
        result.put("type", QRCodeType.GEO.name());
        // Coordinates are stored as Double.toString strings under ltd and lng, so "geo:1.5,2"
        // gives "1.5" and "2.0".
        result.put("ltd", Double.toString(geoResult.getLatitude()));
        result.put("lng", Double.toString(geoResult.getLongitude()));
        return result;
    }

    private static Map<String, String> parseContentText(String rawText) {
        final Map<String, String> result = new HashMap<String, String>();
        result.put("type", QRCodeType.TEXT.name());
        result.put("TEXT", rawText);
        return result;
    }

    private static Map<String, String> parseContentTel(String rawText) {
        final TelParsedResult telResult = new TelResultParser().parse(new Result(rawText, null, null, null));
        final Map<String, String> result = new HashMap<String, String>();
        result.put("type", QRCodeType.PHONE.name());
        // Stores the number parsed from the tel: URI rather than the raw text.
        result.put("TEL", telResult.getNumber());
        return result;
    }

    private static Map<String, String> parseContentEmail(String rawText) {
        final EmailAddressParsedResult emailResult = new EmailAddressResultParser().parse(new Result(rawText, null, null, null));
        final Map<String, String> result = new HashMap<String, String>();
        result.put("type", QRCodeType.EMAIL.name());
        result.put("EMAIL", emailResult.getEmailAddress());
        return result;
    }

    public static Map<String, String> parseContentVEvent(String rawText) {
        final Map<String, String> result = new HashMap<String, String>();
        final CalendarParsedResult calendar = new VEventResultParser().parse(new Result(rawText, null, null, null));
        final SimpleDateFormat formatter;

        // One formatter serves both start and end, its pattern chosen by isEndAllDay: yyyyMMdd for
        // all-day events, otherwise yyyyMMdd'T'HHmmss'Z', where the Z is a quoted literal, not a
        // zone offset.
        if (calendar.isEndAllDay()) {
            formatter = new SimpleDateFormat("yyyyMMdd");
        } else {
            formatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        }

        result.put("type", QRCodeType.EVENT.name());
        result.put("DTSTART", formatter.format(calendar.getStart()));
        // DTEND is optional; DTSTART is always formatted.
        if (calendar.getEnd() != null) {
            result.put("DTEND", formatter.format(calendar.getEnd()));
        }
        result.put("SUMMARY", calendar.getSummary());
        result.put("DESCRIPTION", calendar.getDescription());
        result.put("LOCATION", calendar.getLocation());
        // allDays is kept as "true" or "false"; toString's default branch removes it before
        // printing.
        result.put("allDays", Boolean.toString(calendar.isEndAllDay()));
        return result;
    }

    public static Map<String, String> parseContentVCard(String rawText) {
        final Map<String, String> result = new HashMap<String, String>();
        result.put("type", QRCodeType.CONTACT.name());
        final AddressBookParsedResult book = new VCardResultParser().parse(new Result(rawText, null, null, null));
        // Names are joined with a bare comma, while phones, addresses and emails use ", ".
        result.put("N", StringUtils.join(book.getNames(), ","));
        result.put("ORG", book.getOrg());
        result.put("TITLE", book.getTitle());
        result.put("TEL", StringUtils.join(book.getPhoneNumbers(), ", "));
        result.put("ADR", StringUtils.join(book.getAddresses(), ", "));
        result.put("EMAIL", StringUtils.join(book.getEmails(), ", "));
        result.put("NOTE", book.getNote());
        return result;
    }

    /**
     * Fills the same keys as parseContentVCard except NOTE.
     */
    public static Map<String, String> parseContentMeCard(String rawText) {
        final Map<String, String> result = new HashMap<String, String>();
        result.put("type", QRCodeType.CONTACT.name());
        final AddressBookParsedResult book = new AddressBookDoCoMoResultParser().parse(new Result(rawText, null, null, null));
        result.put("N", StringUtils.join(book.getNames(), ","));
        result.put("ORG", book.getOrg());
        result.put("TITLE", book.getTitle());
        result.put("TEL", StringUtils.join(book.getPhoneNumbers(), ", "));
        result.put("ADR", StringUtils.join(book.getAddresses(), ", "));
        result.put("EMAIL", StringUtils.join(book.getEmails(), ", "));
        return result;
    }

    public static String getFieldNameByCode(String dataKey) {
        return fieldNames.get(dataKey);
    }

    /**
     * String.valueOf turns a null value into the text "null" before HTML-special characters such
     * as < and & are escaped.
     */
    private static String htmlEncode(String value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Takes the text after the first "request=" (which must not start the string) up to the first
     * "&", URL-decodes and decrypts it, then returns the value after "qrCodeId=" up to the next
     * "&". For example "...?request=abc%3D&x=1" gives "abc%3D", decoded to "abc="; a decrypted
     * "a=1&qrCodeId=42&b=2" yields "42". Returns null when request= is absent or the decrypted
     * text does not split into exactly two parts around qrCodeId=.
     */
    public static String getQRCodeIdFromUrl(String url) {
        if (url.indexOf("request=") > 0) {
            String[] urlSec = url.split("request=");
            if (urlSec.length > 1) {
                url = urlSec[1];
            } else {
                return null;
            }
        } else {
            return null;
        }

        if (url.indexOf("&") > 0) {
            url = url.split("&")[0];
        }

        String queryString = Encryptor.decryptToString(URLDecoder.decode(url));
        String[] pairs = queryString.split("qrCodeId=");
        if (pairs.length == 2) {
            return pairs[1].split("&")[0];
        }

        return null;
    }

    /**
     * The scanned URL must begin with the processor URL from SnappiiApplication and carry a
     * request parameter; that parameter is extracted, decoded and decrypted as in
     * getQRCodeIdFromUrl, and the code is a coupon only if the result contains "scanCoupon".
     */
    public static boolean isCoupon(String url) {
        String processorUrl = SnappiiApplication.getInstance().getProcessorUrl();
        int index = url.indexOf(processorUrl);
        if (index != 0 || !url.contains("request=")) {
            return false;
        }

        String[] urlSec = url.split("request=");
        String encoded;
        if (urlSec.length > 1) {
            encoded = urlSec[1];
        } else {
            return false;
        }

        if (encoded.indexOf("&") > 0) {
            encoded = encoded.split("&")[0];
        }

        String c_request = Encryptor.decryptToString(URLDecoder.decode(encoded));
        if (c_request != null && c_request.length() > 0 && c_request.contains("scanCoupon")) {
            return true;
        }

        return false;
    }

    /**
     * Builds an HTML fragment whose lines end in <br/>, with values HTML-escaped and labels taken
     * from fieldNames.
     */
    public static String toString(String rawText) {
        String text = "";
        final Map<String, String> result = parseContent(rawText);
        switch (QRCodeType.valueOf(result.get("type"))) {
            case TEXT:
                // TEXT and URL types print the bare escaped value, with no label or link.
                text += htmlEncode(result.get("TEXT"));
                break;
            // Contact fields are written in a fixed order, skipping blank ones; phone and email
            // become tel: and mailto: links.
            case CONTACT:
                String name = result.get("N");
                if (StringUtils.isNotBlank(name)) {
                    text += getFieldNameByCode("N") + ": " + htmlEncode(name) + "<br/>";
                }
                String org = result.get("ORG");
                if (StringUtils.isNotBlank(org)) {
                    text += getFieldNameByCode("ORG") + ": " + htmlEncode(org) + "<br/>";
                }
                String tel = result.get("TEL");
                if (StringUtils.isNotBlank(tel)) {
                    text += getFieldNameByCode("TEL") + ": <a href=\"tel:" + htmlEncode(tel) + "\">" + htmlEncode(tel) + "</a><br/>";
                }
                String email = result.get("EMAIL");
                if (StringUtils.isNotBlank(email)) {
                    text += getFieldNameByCode("EMAIL") + ": <a href=\"mailto:" + htmlEncode(email) + "\">" + htmlEncode(email) + "</a><br/>";
                }
                String address = result.get("ADR");
                if (StringUtils.isNotBlank(address)) {
                    text += getFieldNameByCode("ADR") + ": " + htmlEncode(address) + "<br/>";
                }
                String url = result.get("URL");
                if (StringUtils.isNotBlank(url)) {
                    if (isUrl(url)) {
                        text += getFieldNameByCode("URL") + ": <a href=\"" + htmlEncode(url) + "\">" + htmlEncode(url) + "</a><br/>";
                    } else {
                        text += getFieldNameByCode("URL") + ": " + htmlEncode(url) + "<br/>";
                    }
                }
                String note = result.get("NOTE");
                if (StringUtils.isNotBlank(note)) {
                    text += getFieldNameByCode("NOTE") + ": " + htmlEncode(note) + "<br/>";
                }
                break;
            case EVENT:
                // The summary comes first, followed by a blank line, so it is the line
                // toStringShort keeps; dates are read back with
                // QRCodeCoupon.getDateFromCouponString and printed with Date.toString.
                String summary = result.get("SUMMARY");
                if (StringUtils.isNotBlank(summary)) {
                    text += htmlEncode(summary) + "<br/><br/>";
                }
                String location = result.get("LOCATION");
                if (StringUtils.isNotBlank(location)) {
                    text += getFieldNameByCode("LOCATION") + ": " + htmlEncode(location) + "<br/><br/>";
                }
                String startString = result.get("DTSTART");
                if (StringUtils.isNotBlank(startString)) {
                    Date starts = QRCodeCoupon.getDateFromCouponString(startString);
                    text += "Starts: " + starts + "<br/>";
                }
                String endString = result.get("DTEND");
                if (StringUtils.isNotBlank(endString)) {
                    Date ends = QRCodeCoupon.getDateFromCouponString(endString);
                    text += "Ends: " + ends + "<br/>";
                }
                break;
            case URL:
                text += htmlEncode(result.get("URL"));
                break;
            // Covers PHONE, GEO, YOUTUBE and EMAIL: after type and allDays are removed, every
            // remaining key is printed in HashMap iteration order, which is not fixed, so latitude
            // and longitude may appear in either order.
            default:
                result.remove("type");
                result.remove("allDays");
                for (Map.Entry<String, String> entry : result.entrySet()) {
                    // A failure on one entry is logged and that entry skipped, while text already
                    // built is kept.
                    try {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        String fieldName = getFieldNameByCode(key);
                        if (key.equals("URL") && value != null && isUrl(value)) {
                            text += fieldName + ": <a href=\"" + htmlEncode(value) + "\">" + htmlEncode(value) + "</a>";
                        } else if (key.equals("EMAIL")) {
                            text += fieldName + ": <a href=\"mailto:" + htmlEncode(value) + "\">" + htmlEncode(value) + "</a>";
                        } else if (key.equals("DTSTART") || key.equals("DTEND")) {
                            Date startDate = QRCodeCoupon.getDateFromCouponString(value);
                            text += fieldName + ": " + startDate.toLocaleString();
                        } else {
                            text += fieldName + ": " + htmlEncode(value);
                        }
                        text += "<br/>";
                    } catch (Exception e) {
                        Timber.e(e, "On parse coupon item");
                    }
                }
                break;
        }
        return text;
    }

    /**
     * Keeps the first <br/>-separated line of toString; only TEXT codes are cut, to 50 characters
     * plus an &hellip; entity, so a 60-character text returns its first 50 characters and the
     * ellipsis.
     */
    public static String toStringShort(String rawText) {
        QRCodeType type = getType(rawText);
        String fullString = toString(rawText);
        String[] strings = fullString.split("<br/>");
        final String result = strings[0];
        return type == QRCodeType.TEXT && result.length() > 50 ? result.substring(0, 50) + "&hellip;" : result;
    }
}
