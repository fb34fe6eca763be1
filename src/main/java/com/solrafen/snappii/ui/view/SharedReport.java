/*
 * Maps a shared report record read or written with Gson. It holds the id, name, content type, URL,
 * form id and completion flag, and its Type enum maps MIME type strings to known report formats.
 */
package com.solrafen.snappii.ui.view;

import com.google.gson.annotations.SerializedName;

public class SharedReport {

    @SerializedName("reportId")
    public String reportId = "";

    @SerializedName("reportName")
    public String name = "";

    @SerializedName("reportContentType")
    public Type type;

    @SerializedName("reportUrl")
    public String url = "";

    /**
     * Has no SerializedName, so Gson uses the field name "formId".
     */
    public String formId = "";

    @SerializedName("isComplete")
    public boolean isComplete = false;

    public enum Action { SAVE, VIEW }

    public enum Type {
        @SerializedName("application/pdf")
        PDF("application/pdf", "Pdf"),

        @SerializedName("application/vnd.ms-excel")
        XLS("application/vnd.ms-excel", "Excel"),

        @SerializedName("*/*")
        INVALID("*/*", "Unknown");

        /**
         * Transient keeps these fields out of JSON; the constants themselves are written using
         * their SerializedName strings.
         */
        private transient String value, title;

        Type(String value, String title) {
            this.value = value;
            this.title = title;
        }

        public String getValue() {
            return value;
        }

        public String getTitle() {
            return title;
        }

        /**
         * Requires an exact, case-sensitive match; "text/plain" or null both fall through to
         * INVALID.
         */
        public static Type fromValue(final String value) {
            for (Type type : values()) {
                if (type.getValue().equals(value)) return type;
            }
            return INVALID;
        }

    }

}
