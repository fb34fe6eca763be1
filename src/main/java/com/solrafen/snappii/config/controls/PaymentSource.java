/*
 * Returns the optional "paymentSourceType" string when it is "shoppingCart", "currentDataSource"
 * or "inputFields". An absent key or any other value falls back to "shoppingCart", which
 * PaymentControl treats as a cart payment and reads no control ids for.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

public class PaymentSource {

    public static String parseFromJson(JsonObject obj) {
        String result = "shoppingCart";
        if (obj.has("paymentSourceType")) {
            switch (obj.get("paymentSourceType").getAsString()) {
                case "shoppingCart":
                    result = "shoppingCart";
                    break;
                case "currentDataSource":
                    result = "currentDataSource";
                    break;
                case "inputFields":
                    result = "inputFields";
                    break;
            }
        }
        return result;
    }
}
