/*
 * Jackson counterpart of the Gson BooleanAdapter, with the same rules: JSON booleans as is, any
 * non-zero number as true, and strings that are true, yes or a non-zero number as true.
 */
package com.solrafen.snappii.json.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

/**
 * Reads booleans written as true/false, as numbers (0 is false) or as strings ("1", "true", "yes").
 */
public class BooleanDeserializer extends JsonDeserializer<Boolean> {

    @Override
    public Boolean deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        // Reads the token the parser is already on; the deserializer does not advance the parser
        // itself.
        JsonToken token = parser.getCurrentToken();
        switch (token) {
            case VALUE_TRUE:
                return true;
            case VALUE_FALSE:
                return false;
            case VALUE_NUMBER_INT:
            case VALUE_NUMBER_FLOAT:
                // Integers and decimals share one rule: 2 and 0.1 are true, 0 is false.
                return parser.getDoubleValue() != 0;
            case VALUE_STRING:
                // Trimmed and compared without case, so " Yes " is true.
                String text = parser.getText().trim();
                if ("true".equalsIgnoreCase(text) || "yes".equalsIgnoreCase(text)) {
                    return true;
                }
                // A numeric string follows the number rule ("1" true, "0" false); any other text,
                // "no" included, reads as false.
                try {
                    return Double.parseDouble(text) != 0;
                } catch (NumberFormatException e) {
                    return false;
                }
            default:
                // Tokens such as arrays or objects are passed to Jackson's handling for unexpected
                // tokens, whose result is cast to Boolean.
                return (Boolean) context.handleUnexpectedToken(Boolean.class, parser);
        }
    }
}
