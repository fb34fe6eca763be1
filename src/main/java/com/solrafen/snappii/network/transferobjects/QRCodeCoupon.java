/*
 * Holds the state of a scanned QR code coupon parsed from a JSON response: its content, decoded
 * content, redeemed value, tag, and the scan count set against the scans needed to unlock.
 * getCouponFromString builds an instance from the response's qrCode object using Gson and
 * QRCodeUtils.getFieldByName. getDateFromCouponString turns coupon date strings into Date values
 * and falls back to the current time.
 */
package com.solrafen.snappii.network.transferobjects;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.utils.QRCodeUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import timber.log.Timber;

public class QRCodeCoupon {

    /**
     * JSON keys looked up inside the qrCode object; only KEY_NAME_QR_CODE is read from the root.
     */
    private final static String KEY_NAME_QR_CODE = "qrCode";
    private final static String KEY_NAME_SCAN_COUNT = "scanCount";
    private final static String KEY_NAME_SCAN_TO_UNLOCK = "scansToUnlock";
    private final static String KEY_NAME_REDEEMED = "redeemed";
    private final static String KEY_NAME_TAG = "tag";
    private final static String KEY_NAME_CONTENT = "content";
    private final static String KEY_NAME_SHOW_QR_CODE_IMAGE = "showQRCodeImage";
    private final static String KEY_NAME_DECODED_CONTENT = "decodedContent";

    private String showQRCodeImage = "";
    private String content = "";
    private String redeemed = "";
    /**
     * Both counts default to 0 and keep that value when the JSON value does not parse as a number.
     */
    private int scansToUnlock;
    private int scanCount;
    private String tag = "";
    private String decodedContent = "";

    private String url = "";
    private String couponUrl = "";

    public QRCodeCoupon() {
    }

    @Override
    public String toString() {
        // Lists only the text and url fields; counts, tag and redeemed value are left out.
        return "content: " + content + " decodedContent: " + decodedContent + ", url: " + url + ", contentUrl: " + couponUrl;
    }


    public void setScanCount(int scanCount) {
        this.scanCount = scanCount;
    }

    public int getScanCount() {
        return scanCount;
    }

    public void setShowQRCodeImage(String showQRCodeImage) {
        this.showQRCodeImage = showQRCodeImage;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setDecodedContent(String decodedContent) {
        this.decodedContent = decodedContent;
    }

    public String getDecodedContent() {
        return decodedContent;
    }

    public void setScansToUnlock(int scansToUnlock) {
        this.scansToUnlock = scansToUnlock;
    }

    public int getScansToUnlock() {
        return scansToUnlock;
    }

    public void setRedeemed(String redeemed) {
        this.redeemed = redeemed;
    }

    public String getRedeemed() {
        return redeemed;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Returns null instead of throwing on any failure. Malformed JSON, a root that is not an
     * object, or a missing qrCode key (get returns null and the chained call throws) all land in
     * the outer catch and are logged with the raw string.
     */
    public static QRCodeCoupon getCouponFromString(String responseString) {
        try {
            JsonParser parser = new JsonParser();
            JsonObject rootObj = parser.parse(responseString).getAsJsonObject();
            JsonObject qrCodeObject = rootObj.get(KEY_NAME_QR_CODE).getAsJsonObject();

            QRCodeCoupon coupon = new QRCodeCoupon();

            coupon.setContent(QRCodeUtils.getFieldByName(qrCodeObject, KEY_NAME_CONTENT));
            coupon.setDecodedContent(QRCodeUtils.getFieldByName(qrCodeObject, KEY_NAME_DECODED_CONTENT));
            coupon.setRedeemed(QRCodeUtils.getFieldByName(qrCodeObject, KEY_NAME_REDEEMED));
            // A non-numeric scanCount only leaves the field at 0 and does not discard the whole
            // coupon.
            try {
                coupon.setScanCount(Integer.parseInt(QRCodeUtils.getFieldByName(qrCodeObject, KEY_NAME_SCAN_COUNT)));
            } catch (NumberFormatException ignored) {
            }

            try {
                coupon.setScansToUnlock(Integer.parseInt(QRCodeUtils.getFieldByName(qrCodeObject, KEY_NAME_SCAN_TO_UNLOCK)));
            } catch (NumberFormatException ignored) {
            }
            coupon.setShowQRCodeImage(QRCodeUtils.getFieldByName(qrCodeObject, KEY_NAME_SHOW_QR_CODE_IMAGE));
            coupon.setTag(QRCodeUtils.getFieldByName(qrCodeObject, KEY_NAME_TAG));
            return coupon;
        } catch (Exception e) {
            Timber.e(e, "On parse coupon response. String: " + responseString);
            return null;
        }
    }

    /**
     * Accepts the full form yyyyMMdd'T'HHmmss'Z' or a bare yyyyMMdd date. Any failure, including a
     * null argument, is logged and answered with the current time, so callers never receive null.
     */
    public static Date getDateFromCouponString(String dateString) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
            // Strings without the 'Z' suffix hold only the date part
            if (dateString.indexOf('Z') < 0) {
                dateFormat = new SimpleDateFormat("yyyyMMdd");
            }
            return dateFormat.parse(dateString);
        } catch (Exception e) {
            Timber.e(e, "On date parsing. Date: " + dateString);
            return Calendar.getInstance().getTime();
        }
    }
}
