/*
 * Lists the kinds of value a control can hold and maps configuration strings onto them through two
 * separate lookups: one for control type labels and one for data field types.
 */
package com.solrafen.snappii.config.controls

enum class DataType {

    TEXT,
    NUMBER,
    EMAIL,
    PASSWORD,
    DATETIME,
    DATE,
    TIME,
    FULL_TIME,
    BOOLEAN,
    DATASOURCE,
    CURRENCY,
    WEB_SITE,
    PHONE,
    CUSTOM;

    companion object {

        @JvmStatic
        fun resolveType(stringType: String): DataType {
            // Matching is exact and case-sensitive, so a label such as "Email" or "date time"
            // falls back to TEXT; no label here yields BOOLEAN or DATASOURCE.
            return when {
                "text" == stringType -> { TEXT }
                "number" == stringType -> { NUMBER }
                "email address" == stringType -> { EMAIL }
                "password" == stringType -> { PASSWORD }
                "date" == stringType -> { DATE }
                "time" == stringType -> { TIME }
                "datetime" == stringType -> { DATETIME }
                "fulltime" == stringType -> { FULL_TIME }
                "currency" == stringType -> { CURRENCY }
                "web site" == stringType -> { WEB_SITE }
                "phone number" == stringType -> { PHONE }
                "custom" == stringType -> { CUSTOM }
                else -> TEXT
            }
        }

        @JvmStatic
        fun dataFieldToDataType(fieldType: String): DataType {
            // Field types use their own vocabulary: "numeric" maps to NUMBER, while "number" is
            // unrecognised here and becomes TEXT.
            return when (fieldType) {
                "numeric" -> { NUMBER }
                "date" -> { DATE }
                "time" -> { TIME }
                "boolean" -> { BOOLEAN }
                "datetime" -> { DATETIME }
                else -> TEXT
            }
        }
    }

}
