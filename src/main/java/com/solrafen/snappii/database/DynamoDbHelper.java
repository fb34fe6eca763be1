/*
 * Converts between plain Java values and DynamoDB AttributeValue objects: a String fills the
 * string slot, Long, Integer, Float and Double fill the number slot as decimal text, and reading
 * back prefers the number slot.
 */
package com.solrafen.snappii.database;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

public class DynamoDbHelper {

    public static AttributeValue attributeFromObject(Object o) {
        AttributeValue result = new AttributeValue();
        if (o instanceof String) {
            result.withS((String)o);
        } else if (o instanceof Long) {
            result.withN(String.valueOf(o));
        } else if (o instanceof Integer) {
            result.withN(String.valueOf(o));
        } else if (o instanceof Float) {
            result.withN(String.valueOf(o));
        } else if (o instanceof Double) {
            result.withN(String.valueOf(o));
        } else {
            // Any other type, null included, is rejected rather than stored.
            throw new IllegalArgumentException("Invalid type of argument");
        }

        return result;
    }

    public static String stringFromAttribute(AttributeValue value) {
        if (value == null) {
            return "";
        }
        String result = value.getN();
        // A value with only a string set is read from the string slot.
        if (result == null) {
            result = value.getS();
        }
        return result;
    }


}
