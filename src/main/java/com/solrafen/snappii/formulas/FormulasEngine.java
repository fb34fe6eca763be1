/*
 * Evaluates formula expressions and provides static helpers for numbers, dates, distances, text
 * formatting and random values. executeExpression substitutes user, device, subscription and
 * unfinished-submission tags. It then wraps the text in a type-specific conversion call and runs
 * it through the ANTLR lexer and parser, whose context carries the result string. Results go into
 * a static map keyed by the wrapped expression plus the type name, unless a time- or
 * random-dependent function name appears. The valueToString family goes the other way, turning
 * stored values into quoted, typed literals such as NUMBER{"5.0"} that can be spliced into an
 * expression.
 */
package com.solrafen.snappii.formulas;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.DatetimeInput;
import com.solrafen.snappii.config.controls.RadioGroup;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.formulas.parser.FormulaLexer;
import com.solrafen.snappii.formulas.parser.FormulaParser;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.DistanceUtils;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SCalendarValue;
import com.solrafen.snappii.values.SCodeValue;
import com.solrafen.snappii.values.SNumericValue;
import com.solrafen.snappii.values.SValue;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.atn.PredictionMode;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Holds only static state and static methods, so every caller shares the same cache and random
 * generator.
 */
public class FormulasEngine {

    /**
     * Maps the wrapped expression plus data type name to its result string. Entries are removed
     * only by clearCache, so the map grows with each distinct cacheable expression.
     */
    private static HashMap<String, String> cache = new HashMap<>();
    /**
     * Group 1 captures the text between one pair of angle brackets that contains no further < or
     * >, so "<Price>" yields "Price".
     */
    public static final Pattern variablesPattern = Pattern.compile("<([^<>]*)>");
    /**
     * Used to parse numeric field text; it is configured once in the static block below before any
     * method can use it.
     */
    public static final DecimalFormat numberFieldValueFormat;
    private static Random randomGenerator = new Random(System.currentTimeMillis());

    static {
        // Locale.US fixes '.' as the decimal separator whatever the device locale. With grouping
        // turned off, a comma is not read as a thousands separator.
        numberFieldValueFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
        numberFieldValueFormat.setGroupingUsed(false);
        numberFieldValueFormat.setMaximumFractionDigits(6);
        numberFieldValueFormat.setMinimumFractionDigits(0);
    }

    /**
     * Matched as plain substrings of the cache key, so any expression containing one of these
     * names, even inside a longer word or quoted text, is never cached. "RAND" already matches
     * every key that contains "RANDOM".
     */
    public static final String[] NOT_CACHED_FUNCTIONS = {"FULLTIME", "NOW", "RAND", "IS_ONLINE", "GUID", "RANDOM"};

    /**
     * Returns the evaluated result as a string, or null when any step throws, since all exceptions
     * are caught and only logged.
     */
    public static String executeExpression(String expression, DataType dataType) {

        String result = null;
        try {
            // Tags are replaced before the cache key is built, so the same formula evaluated with
            // different user or device values is cached under different keys.
            expression = UserLoginInfo.replaceUserTags(expression, SnappiiApplication.getInstance().getUserInfo(), true);
            expression = Utils.replaceDeviceTags(expression, true);
            expression = Utils.replaceSubscriptionTags(expression, true);
            expression = Utils.replaceUnfinishedSubmissions(expression, true);

            // Only the listed types get a wrapper call; TEXT and any other type are evaluated as
            // written. A null dataType throws here and the method returns null.
            switch (dataType) {
                case NUMBER:
                case CURRENCY:
                    expression = "IN_TEXT(" + expression + ")";
                    break;
                case DATE:
                    expression = "GET_DATE(" + expression + ")";
                    break;
                case TIME:
                    expression = "GET_TIME(" + expression + ")";
                    break;
                case DATETIME:
                    expression = "DATE_OPERATION(" + expression + ")";
                    break;
                case FULL_TIME:
                    expression = "FULL_TIME_OPERATION(" + expression + ")";
                    break;
                case BOOLEAN:
                    expression = "BOOLEAN_OPERATION(" + expression + ")";
                    break;
            }

            // The type name is appended so one expression evaluated for two types gets two
            // entries.
            String cacheKey = expression + dataType.name();
            boolean isCacheAllowed = isCacheAllowed(cacheKey);
            // A stored null counts as a miss here, because result stays null and the expression is
            // evaluated again.
            if (isCacheAllowed && cache.containsKey(cacheKey)) {
                result = cache.get(cacheKey);
            }
            if (result == null) {
                result = getExpressionResultString(expression);
                // The parser's result may contain ECMAScript escapes such as \" or \n; these are
                // turned back into the characters they stand for before caching and returning.
                result = StringEscapeUtils.unescapeEcmaScript(result);
            } else {
                Timber.v("From cache: " + expression + " = " + result);
            }

            if (isCacheAllowed) {
                cache.put(cacheKey, result);
            }

        } catch (Exception e) {
            Timber.e(" on executeExpression: " + expression + "   " + e.getClass().getSimpleName());
        }

        return result;
    }


    private static boolean isCacheAllowed(String expression) {
        return cache != null && !hasNotCachedFunctions(expression);
    }

    private static boolean hasNotCachedFunctions(String expression) {
        for (String notCachedFunction : NOT_CACHED_FUNCTIONS) {
            if (expression.contains(notCachedFunction)) {
                return true;
            }
        }
        return false;
    }


    /**
     * No parse tree is kept; the value comes from the result field the grammar sets on the formula
     * context. IOException can only come from reading the string.
     */
    public static String getExpressionResultString(String expression) throws IOException {
        ANTLRInputStream inputStream = new ANTLRInputStream(new StringReader(expression));
        FormulaLexer lexer = new FormulaLexer(inputStream);
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        FormulaParser parser = new FormulaParser(tokens);
        parser.setBuildParseTree(false);

        // SLL prediction is tried first as the faster mode; when it raises a RecognitionException,
        // the token stream and parser are rewound and the same input is parsed again with full LL.
        parser.getInterpreter().setPredictionMode(PredictionMode.SLL);
        FormulaParser.FormulaContext ret;
        try {
            ret = parser.formula();
        } catch (RecognitionException e) {
            tokens.reset();
            parser.reset();
            parser.getInterpreter().setPredictionMode(PredictionMode.LL);
            ret = parser.formula();
        }

        return ret.result;
    }

    /**
     * Each argument is a "lat,lng" string, optionally wrapped in double quotes. For example,
     * "\"40.7, -74.0\"" is unquoted, split into "40.7" and " -74.0", and the space is trimmed by
     * stringToDecimal. Fewer than two parts, or any part that fails to parse, gives null.
     */
    public static Double getDistance(String addressA, String addressB) {
        String locationA = trimString(addressA);
        String locationB = trimString(addressB);
        String[] coordsA = locationA.split(",");
        String[] coordsB = locationB.split(",");
        if (coordsA.length < 2 || coordsB.length < 2) {
            return null;
        }

        BigDecimal ALat = stringToDecimal(coordsA[0]);
        BigDecimal ALng = stringToDecimal(coordsA[1]);
        BigDecimal BLat = stringToDecimal(coordsB[0]);
        BigDecimal BLng = stringToDecimal(coordsB[1]);
        if (ALat == null || ALng == null || BLat == null || BLng == null) {
            return null;
        }

        return getDistance(ALat.doubleValue(), ALng.doubleValue(), BLat.doubleValue(), BLng.doubleValue());
    }

    /**
     * Removes one pair of enclosing double quotes only when both ends are quotes; a lone "\"" has
     * length 1 and is returned unchanged. A null argument throws NullPointerException.
     */
    public static String trimString(String str) {
        if (!(str.startsWith("\"") && str.endsWith("\"") && str.length() >= 2)) {
            return str;
        }
        return str.substring(1, str.length() - 1);
    }

    public static Double getDistance(double ALat, double ALng, double BLat, double BLng) {
        // Longitude is passed before latitude because distanceInSettingsUnit takes each point as
        // longitude then latitude.
        return distanceInSettingsUnit(ALng, ALat, BLng, BLat);
    }

    /**
     * Returns null for null input, for text that is empty after unquoting, or for text BigDecimal
     * cannot parse. Surrounding whitespace is trimmed only after the quotes are removed.
     */
    public static BigDecimal stringToDecimal(String num) {
        String s = "";
        try {
            s = trimString(num);
            if (StringUtils.isEmpty(s)) {
                return null;
            }

            return new BigDecimal(s.trim());
        } catch (Exception ignored) {
        }

        return null;
    }

    public static String decimalToString(BigDecimal bigDecimal) {
        // Gives the shortest plain form, e.g. 1.500 becomes "1.5" and 1E+2 becomes "100".
        return bigDecimal.stripTrailingZeros().toPlainString();
    }

    private static Double distanceInSettingsUnit(Double firstLongitude, Double firstLatitude, Double secondLongitude, Double secondLatitude) {

        // A point whose longitude and latitude are both exactly 0.0 counts as missing, so (0,0)
        // never produces a distance.
        boolean isFirstLocationExists = firstLongitude != 0.0 || firstLatitude != 0.0;

        boolean isSecondLocationExists = secondLongitude != 0.0 || secondLatitude != 0.0;

        if (!isFirstLocationExists || !isSecondLocationExists) {
            return null;
        }

        double distance = DistanceUtils.calcDistance(firstLatitude, firstLongitude, secondLatitude, secondLongitude);

        // The calcDistance value is returned unchanged when the configured unit is exactly
        // "Kilometers"; any other setting, including null, goes through km2mi.
        if ("Kilometers".equals(SnappiiApplication.getInstance().getDistanceUnits())) {
            return distance;
        } else {
            return DistanceUtils.km2mi(distance);
        }
    }

    public static Double getDistance(String ALat, String ALng, String BLat, String BLng) {
        try {
            // The local names do not match their contents: aLatitude holds the parsed ALng and is
            // passed as firstLongitude, so ALng and ALat still reach the longitude and latitude
            // slots. A null or unparsable argument makes stringToDecimal return null, and the
            // doubleValue call then throws, giving null through the catch.
            Double aLatitude = stringToDecimal(ALng).doubleValue();
            Double aLongitude = stringToDecimal(ALat).doubleValue();
            Double bLatitude = stringToDecimal(BLng).doubleValue();
            Double bLongirude = stringToDecimal(BLat).doubleValue();

            return distanceInSettingsUnit(aLatitude, aLongitude, bLatitude, bLongirude);
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * The date, time, datetime and fulltime formatters below all return an empty string for a null
     * date and otherwise pass a style name to DateTimeUtils.
     */
    public static String formatToDate(Date param) {
        if (param != null) {
            return DateTimeUtils.convertDateToLocalString(param, "date");
        } else {
            return "";
        }
    }

    public static String formatDate(Date date, String format) {
        if (date != null) {
            // A new SimpleDateFormat per call uses the device's default locale and shares no
            // formatter state between calls. An invalid pattern throws IllegalArgumentException to
            // the caller.
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            return sdf.format(date);
        } else {
            return "";
        }
    }

    public static String formatToTime(Date param) {
        if (param != null) {
            return DateTimeUtils.convertDateToLocalString(param, "time");
        } else {
            return "";
        }
    }

    public static String dateToString(Date param) {
        if (param == null) {
            return "";
        }
        return DateTimeUtils.convertDateToLocalString(param, "datetime");
    }

    public static String fullDateTimeToString(Date param) {
        if (param == null) {
            return "";
        }
        return DateTimeUtils.convertDateToLocalString(param, "fulltime");
    }

    public static String formatToCurrency(BigDecimal curr) {
        return Utils.getCurrencyFromBigDecimal(curr);
    }

    public static String formatToCurrency(String param) {
        // Non-numeric text throws NumberFormatException here, which this method does not catch.
        BigDecimal curr = new BigDecimal(param);
        return Utils.getCurrencyFromBigDecimal(curr);
    }

    public static String formatToLocation(String address) {
        return LocationUtils.getLocationStringByAddress(address);
    }

    public static String formatToAddress(String param) {
        // Expects "lat,lng"; each part goes through stringToDecimal, so quotes and spaces around a
        // part are allowed. Anything unparsable gives "".
        String[] array = param.split(",");
        if (array.length < 2) {
            return "";
        }
        BigDecimal latitude = stringToDecimal(array[0]);
        BigDecimal longitude = stringToDecimal(array[1]);
        if (latitude != null && longitude != null) {
            return LocationUtils.getAddressStringByLocation(latitude.doubleValue(), longitude.doubleValue());
        } else {
            return "";
        }
    }

    public static Date stringToDateWithDefaultFormat(String date) {
        // These three parsers use fixed US-style patterns, e.g. M/d/yyyy for dates and h:m a for
        // times, with the style name telling DateTimeUtils which kind of value is read.
        return DateTimeUtils.localStringToDateWithFormat(date, "M/d/yyyy", "date");
    }

    public static Date stringToDateTimeWithDefaultFormat(String date) {
        return DateTimeUtils.localStringToDateWithFormat(date, "M/d/yyyy h:m a", "datetime");
    }

    public static Date stringToTimeWithDefaultFormat(String date) {
        return DateTimeUtils.localStringToDateWithFormat(date, "h:m a", "time");
    }

    public static BigDecimal mod(BigDecimal dividend, BigDecimal divisor) {
        // remainder keeps the dividend's sign before flooring, so 7.5 mod 2 is 1.5, which becomes
        // 1, and -7.5 mod 2 is -1.5, which becomes -2. A zero divisor throws ArithmeticException.
        return dividend.remainder(divisor).setScale(0, RoundingMode.FLOOR);
    }

    public static void log(Object... strings) {
    }

    public static BigDecimal divide(BigDecimal dividend, BigDecimal divisor) {
        BigDecimal result;
        // equals also compares scale, so a divisor of 0.00 passes this check; the divide calls
        // then throw ArithmeticException themselves, and the one in the catch block escapes.
        if (divisor.equals(BigDecimal.ZERO)) {
            throw new ArithmeticException();
        }
        try {
            // exact quotient first; non-terminating results fall back to 6 digits, rounded half up
            result = dividend.divide(divisor, 7);
        } catch (ArithmeticException e) {
            // Rounding mode 7 in the first call keeps the dividend's scale and throws whenever
            // more digits are needed. This call then gives scale 6 with mode 4, half up: 10/4
            // fails first and returns 2.500000, while 10/2 returns 5 from the first call.
            result = dividend.divide(divisor, 6, 4);
        }
        return result;
    }

    /**
     * Only null counts as empty; zero is a value.
     */
    public static boolean isEmpty(BigDecimal param) {
        return param == null;
    }

    public static boolean isEmpty(Date param) {
        return param == null;
    }

    /**
     * Parse failures are logged and give null rather than an exception.
     */
    public static Date stringToDate(String strDate) {
        Date date = null;
        try {
            date = DateTimeUtils.parseUTCStringDateForFormulas(strDate);
        } catch (ParseException e) {
            Timber.e(e.toString());
        }
        if (date == null) {
            Timber.v("Error parsing for date: " + strDate);
        }
        return date;
    }

    /**
     * Returns whole calendar days from y to x, positive when x is later. Milliseconds are not
     * cleared, but rounding absorbs them and also 23- or 25-hour days around clock changes, e.g.
     * 0.958 days rounds to 1.
     */
    public static Double inDays(Date x, Date y) {
        if (x == null || y == null) {
            return null;
        }
        Calendar a = Calendar.getInstance();
        a.setTime(x);
        a.set(Calendar.HOUR_OF_DAY, 0);
        a.set(Calendar.MINUTE, 0);
        a.set(Calendar.SECOND, 0);
        Calendar b = Calendar.getInstance();
        b.setTime(y);
        b.set(Calendar.HOUR_OF_DAY, 0);
        b.set(Calendar.MINUTE, 0);
        b.set(Calendar.SECOND, 0);
        double result = (a.getTimeInMillis() - b.getTimeInMillis()) / (24.0 * 60 * 60 * 1000);

        return (double) Math.round(result);
    }

    public static BigDecimal dateDiff(Date x, Date y) {
        BigDecimal result;
        if (x == null || y == null) {
            return null;
        }
        // Whole seconds from y to x; long division truncates toward zero, so 1500 ms gives 1 and
        // -1500 ms gives -1.
        long difference = x.getTime() - y.getTime();
        result = BigDecimal.valueOf(difference / 1000L);
        return result;
    }

    /**
     * Clamps only the upper bounds, so ("abc", 1, 10) gives "bc" and a start at or past the end
     * gives "". A negative from, or from greater than to, still throws
     * StringIndexOutOfBoundsException.
     */
    public static String substring(String s, int from, int to) {
        int len = s.length();
        if (from >= len) {
            return "";
        }
        if (to > len) {
            return s.substring(from, len);
        }
        return s.substring(from, to);
    }

    public static String substring(String s, int from) {
        if (from >= s.length()) {
            return "";
        }
        return s.substring(from);
    }

    // simple obj compare

    public static boolean stringEqualsIgnoreCase(String a, String b) {
        // Null-aware: two nulls are equal, and a null and a non-null are not.
        return StringUtils.equalsIgnoreCase(a, b);
    }

    /**
     * Picks the data type from the control's own type setting; any other control class is treated
     * as TEXT.
     */
    public static String valueToString(Control field, SValue value) {
        DataType dataType;

        if (field instanceof TextInput) {
            dataType = ((TextInput) field).getDataType();
        } else if (field instanceof RadioGroup) {
            dataType = ((RadioGroup) field).getDataType();
        } else if (field instanceof CalculatedField) {
            dataType = ((CalculatedField) field).getFieldType();
        } else if (field instanceof DatetimeInput) {
            dataType = ((DatetimeInput) field).getFormat();
        } else {
            dataType = DataType.TEXT;
        }

        return valueToString(dataType, value);
    }

    /**
     * Builds a typed literal such as STRING{"He said \"hi\""}. An empty value gives an empty
     * quoted string inside the type's wrapper, and calendar values are written as UTC text for the
     * given type.
     */
    public static String valueToString(DataType dataType, SValue value) {
        String format = getStringFormatForType(dataType);

        String result = "";
        if (!value.isEmpty()) {
            if (value instanceof SCalendarValue) {
                SCalendarValue dateValue = (SCalendarValue) value;
                result = dateValue.getCalendar() != null ? DateTimeUtils.formatLocalDateTimeToUTC(dataType, dateValue.getCalendar().getTime()) : "";
            } else if (value instanceof SNumericValue) {
                result = value.toString();
            } else if (value instanceof SCodeValue) {
                result = value.getTextValue();
            } else {
                result = value.toString();
            }
        }

        return String.format(format, "\"" + escapeString(result) + "\"");
    }

    /**
     * The text is parsed with the US format and rewritten through Double.toString, so "12.50"
     * becomes "\"12.5\"" and "3" becomes "\"3.0\"". DecimalFormat.parse reads only a leading
     * number, and a failure gives an unquoted empty string.
     */
    private static String prepareNumberToEvaluate(String text) {
        String result = "";
        try {
            Number number = numberFieldValueFormat.parse(text);
            result = prepareStringToEvaluate(Double.toString(number.doubleValue()));
        } catch (ParseException ignored) {
        }

        return result;
    }

    private static String prepareStringToEvaluate(String text) {
        // Adds quotes without escaping, so callers escape embedded quotes first; null or empty
        // text gives "\"\"".
        return StringUtils.isNotEmpty(text) ? "\"" + text + "\"" : "\"\"";
    }

    /**
     * Joins several values into one expression such as IN_TEXT(NUMBER{"1.0"})+ ", " +
     * IN_TEXT(NUMBER{"2.0"}). It returns "" when more than one value is given, or the field's type
     * differs from the required one, unless TEXT is required.
     */
    public static String valuesArrayToString(final DataField field, Iterable<? extends SValue> value, DataType requiredDataType) {
        DataType fieldDataType = getDataTypeFromField(field);

        // The transformed iterable is a lazy view, so the conversion runs again on each walk over
        // it, once for size() and once for the join.
        final FluentIterable<String> transform = FluentIterable.from(value).transform(new Function<SValue, String>() {
            @Override
            public String apply(SValue input) {
                final String s = valueToString(field, input, true);
                return "IN_TEXT" + "(" + s + ")";
            }
        });

        if ((transform.size() > 1 && requiredDataType != DataType.TEXT)
                || (requiredDataType != fieldDataType && requiredDataType != DataType.TEXT)) {
            return "";
        }

        return StringUtils.join(transform, "+ \", \" + ");
    }

    public static String valueToString(DataField field, SValue value) {
        return valueToString(field, value, true);
    }

    /**
     * With withFormat false the bare text is returned: numeric values come back already quoted,
     * while other types come back unquoted.
     */
    public static String valueToString(DataField field, SValue value, boolean withFormat) {
        String result = "";
        boolean isStringDataType = false;
        String fieldType = field.getFieldType();
        if ("numeric".equals(fieldType)) {
            String strValue;
            if (value == null || value.isEmpty()) {
                strValue = "";
            } else {
                strValue = value.toString();
            }
            if (StringUtils.isNotBlank(strValue)) {
                result = prepareNumberToEvaluate(strValue);
            } else {
                // An empty numeric value becomes the quoted text null, which is not quoted a
                // second time below.
                result = "\"null\"";
            }
        } else {
            if (isDateTimeField(field)) {
                String strValue;
                if (value instanceof SCalendarValue) {
                    SCalendarValue dateValue = (SCalendarValue) value;
                    strValue = dateValue.getCalendar() != null ? DateTimeUtils.formatLocalDateTimeToUTC(fieldType, dateValue.getCalendar().getTime()) : "";
                } else {
                    strValue = value == null ? "" : value.toString();
                }

                result = escapeString(strValue);
            } else if ("location".equals(fieldType)) {
                // Location text is used without escaping quotes, unlike date and string fields.
                // Field types outside the handled groups leave result empty.
                result = value == null ? "" : value.toString();
            } else if (isStringField(field)) {
                result = value == null ? "" : value.toString();
                result = escapeString(result);
            }
            // every non-numeric value is quoted as a string literal
            isStringDataType = true;
        }

        if (withFormat) {
            if (isStringDataType) {
                result = prepareStringToEvaluate(result);
            }
            // The wrapper follows the field's type, e.g. a numeric "5" ends as NUMBER{"5.0"} and a
            // text "abc" as STRING{"abc"}.
            result = String.format(getStringFormatForType(field), result);
        }
        return result;
    }

    private static String getStringFormatForType(DataType type) {
        String format;

        // A null type throws here. Every type not listed, including TEXT and BOOLEAN, falls into
        // the STRING wrapper.
        switch (type) {
            case NUMBER:
            case CURRENCY:
                format = "NUMBER{%s}";
                break;
            case DATE:
            case TIME:
            case DATETIME:
            case FULL_TIME:
                format = "DATE{%s}";
                break;

            default:
                format = "STRING{%s}";
        }

        return format;
    }

    public static String getStringFormatForType(DataField field) {
        DataType dataType = getDataTypeFromField(field);

        return getStringFormatForType(dataType);
    }

    /**
     * Only numeric and date fields get a non-TEXT type; every other field type, listed or not,
     * maps to TEXT.
     */
    private static DataType getDataTypeFromField(DataField field) {
        String fieldType = field.getFieldType();

        DataType dataType;
        if ("numeric".equals(fieldType)) {
            dataType = DataType.NUMBER;
        } else if (isDateTimeField(field)) {
            dataType = DataType.DATE;
        } else if ("location".equals(fieldType) || isStringField(field)) {
            dataType = DataType.TEXT;
        } else {
            dataType = DataType.TEXT;
        }
        return dataType;
    }

    private static boolean isStringField(DataField field) {
        String fieldType = field.getFieldType();
        // These six field types are escaped and quoted as plain strings by valueToString.
        return "image".equals(fieldType)
                || "boolean".equals(fieldType)
                || "text".equals(fieldType)
                || "address".equals(fieldType)
                || "audio".equals(fieldType)
                || "video".equals(fieldType);
    }

    private static boolean isDateTimeField(DataField field) {
        String fieldType = field.getFieldType();
        return DateTimeUtils.isDateDataField(fieldType);
    }

    public static BigDecimal round(BigDecimal number, String scaleStr) {
        // Throws NumberFormatException if scaleStr is not an integer.
        int scale = Integer.parseInt(scaleStr);
        return round(number, scale);
    }

    public static BigDecimal round(BigDecimal number, int scale) {
        BigDecimal ret = null;
        if (number != null) {
            // HALF_UP rounds halves away from zero, e.g. 2.345 to 2 places is 2.35 and -2.345 is
            // -2.35. A null number gives null.
            ret = number.setScale(scale, RoundingMode.HALF_UP);
        }
        return ret;
    }

    public static BigDecimal floor(BigDecimal number) {
        BigDecimal ret = null;
        if (number != null) {
            // Rounds toward negative infinity: 2.7 gives 2 and -2.3 gives -3.
            ret = number.setScale(0, RoundingMode.FLOOR);
        }
        return ret;
    }

    public static double rand(double top) {
        // Uses the shared generator seeded once with the start time; the result lies in [0, top),
        // or (top, 0] for a negative top.
        return randomGenerator.nextDouble() * top;
    }

    public static void clearCache() {
        // After this, every expression is parsed again on its next executeExpression call.
        cache.clear();
    }

    public static boolean isEmpty(String str) {
        return StringUtils.isEmpty(str);
    }

    public static boolean isOnline() {
        return Utils.isConnected();
    }

    public static int extractDatePart(Date date, int partI) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        int result;
        // Calendar months run from 0, so 1 is added to give 1 for January through 12 for December.
        if (partI == Calendar.MONTH) {
            result = calendar.get(partI) + 1;
        } else {
            result = calendar.get(partI);
        }

        // Calendar numbers Sunday 1 to Saturday 7; this shifts them so Monday is 1 and Sunday is
        // 7. A null date throws NullPointerException earlier, in setTime.
        if (partI == Calendar.DAY_OF_WEEK) {
            if (result == Calendar.SUNDAY) {
                result = Calendar.SATURDAY;
            } else {
                result--;
            }
        }

        return result;
    }

    private static String escapeString(String string) {
        // Only double quotes are escaped; backslashes stay as they are.
        return string.replace("\"", "\\\"");
    }

    public static BigDecimal random() {
        Random rand = new Random();
        // A new generator per call; the result is between 0 and Integer.MAX_VALUE - 1.
        return new BigDecimal(rand.nextInt(Integer.MAX_VALUE));
    }

    public static BigDecimal random(int from, int to) {
        int value;
        Random rand = new Random();
        // Both ends are inclusive: from 1 to 6 gives range 6, so nextInt returns 0 to 5 and adding
        // 1 gives 1 to 6. When to is below from, or the range overflows int, nextInt receives a
        // non-positive bound and throws IllegalArgumentException.
        int range = to - from + 1;
        value = rand.nextInt(range) + from;

        return new BigDecimal(value);
    }

    public static String guid() {
        // A new random UUID each call, as its 36-character text form.
        return UUID.randomUUID().toString();
    }
}
