/*
 * Maps the optional "paymentField" JSON string to one of four recognised names. It returns
 * "_dontuse_" when the key is absent or the value matches none of them. The switch is
 * case-sensitive, so "CardNumber" also yields "_dontuse_".
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

public class PaymentField {

    public static String parseFromJson(JsonObject obj) {
        String result = "_dontuse_";
        if (obj.has("paymentField")) {
            switch (obj.get("paymentField").getAsString()) {
                case "cardNumber":
                    result = "cardNumber";
                    break;
                case "expirationMonth":
                    result = "expirationMonth";
                    break;
                case "expirationYear":
                    result = "expirationYear";
                    break;
                case "code":
                    result = "code";
                    break;
            }
        }
        return result;
    }
}
