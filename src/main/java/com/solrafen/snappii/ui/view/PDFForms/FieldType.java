/*
 * Maps each form field kind to a value string and an optional subtype, and finds a kind from that
 * pair; several constants share a value and differ only by subtype.
 */
package com.solrafen.snappii.ui.view.PDFForms;

public enum FieldType {
    TEXT("text"),
    TEXT_NUMBER("text", "number"),
    TEXT_DATETIME("text", "datetime"),
    TEXT_TIME("text", "time"),
    TEXT_DATE("text", "date"),
    TEXT_LOCATION("text", "location"),
    TEXT_ADDRESS("text", "address"),
    TEXT_IMAGE("text", "image"),
    AUDIO("audio"),
    IMAGE("image"),
    SIGNATURE("image", "signature"),
    BARCODE_IMAGE("image", "barcode"),
    QR_CODE_IMAGE("image", "qrcode"),
    MAP_IMAGE("image", "map"),
    CHECKBOX("checkbox"),
    RADIO("radio"),
    DROPDOWN("dropdown"),
    STATIC_TEXT("staticText"),;

    public final String value;
    public final String subtype;

    private FieldType(String value) {
        this.value = value;
        this.subtype = "";
    }

    private FieldType(String value, String subtype) {
        this.value = value;
        this.subtype = subtype;
    }

    /**
     * Scans the constants in declaration order and needs both strings to match exactly, so
     * ("image", "signature") gives SIGNATURE. Kinds with no subtype match only the subtype the
     * one-argument constructor stores, and any unmatched pair, nulls included, throws
     * IllegalArgumentException.
     */
    public static FieldType fromString(String value, String subtype) throws Exception {
        for (FieldType type : FieldType.values()) {
            if (type.value.equals(value) && type.subtype.equals(subtype)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown field type");
    }
}
