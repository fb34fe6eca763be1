/*
 * Turns an ISO 8601 text into a Calendar in the default time zone, using Gson's internal parser
 * from the first character.
 */
package com.solrafen.snappii.utils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Calendar;

public class ISO8601Utils {

    public static Calendar parse(String date) throws ParseException {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(com.google.gson.internal.bind.util.ISO8601Utils.parse(date, new ParsePosition(0)));
        return calendar;
    }
}
