/*
 * Small string helpers: membership in a set ignoring surrounding whitespace, and a DecimalFormat
 * whose decimal separator is always '.'.
 */
package com.solrafen.snappii.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Set;

public class StringUtils {



    /**
     * Linear scan: a null value matches only a stored null; otherwise trimmed strings are
     * compared, so " a " matches "a ".
     */
    public static boolean containsTrimSpaces(Set<String> set, String value) {
        for (String stored : set) {
            if ((value == null && stored == null)
                    || (stored != null && value != null
                    && value.trim().equals(stored.trim()))) {
                return true;
            }
        }
        return false;
    }

    public static DecimalFormat createFormatWithDecimalSeparator(String pattern) {
        DecimalFormat decimalFormat = new DecimalFormat(pattern);
        DecimalFormatSymbols formatSymbols = decimalFormat.getDecimalFormatSymbols();
        // Forcing '.' makes output independent of locale, e.g. pattern "0.0" renders 1.5 as "1.5"
        // even where the locale uses a comma.
        formatSymbols.setDecimalSeparator('.');
        decimalFormat.setDecimalFormatSymbols(formatSymbols);
        return decimalFormat;
    }

}
