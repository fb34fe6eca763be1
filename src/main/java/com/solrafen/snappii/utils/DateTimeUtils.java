/*
 * Converts date and time values between Date or Calendar objects and strings for the field types
 * "date", "datetime", "time" and "fulltime". Local display strings go through a per-thread cache
 * of SimpleDateFormat instances built from Android's locale formats, with US patterns as a
 * fallback when that fails. UTC strings use the pattern "yyyy-MM-dd'T'HH:mm:ss.0000000Z".
 * Time-only values carry the placeholder date 0001-01-01, which the parsers replace with today's
 * date before parsing. DataType enums map to and from the field type strings, and month-boundary
 * helpers copy a Calendar and then move it.
 */
package com.solrafen.snappii.utils;

import android.text.format.DateFormat;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.DataType;

import java.lang.ref.SoftReference;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

import timber.log.Timber;

public class DateTimeUtils {
    /**
     * SimpleDateFormat keeps mutable parse state, so each thread gets its own cache. The
     * SoftReference lets the garbage collector drop a cache under memory pressure, and formatFor
     * rebuilds it when that happens.
     */
    static final class DateFormatHolder {
        private static final ThreadLocal<SoftReference<FormatCache>> THREADLOCAL_FORMATS = new ThreadLocal<SoftReference<FormatCache>>() {
            @Override
            protected SoftReference<FormatCache> initialValue() {
                return new SoftReference<FormatCache>(new FormatCache());
            }
        };

        static SimpleDateFormat formatFor(String dataFieldType) {
            // The inner get() returns null once the soft reference has been cleared, and the fresh
            // cache is stored back for this thread.
            FormatCache cache = THREADLOCAL_FORMATS.get().get();
            if (cache == null) {
                cache = new FormatCache();
                THREADLOCAL_FORMATS.set(new SoftReference<FormatCache>(cache));
            }
            return cache.getInstance(dataFieldType);
        }

        private static class FormatCache {

            private final Map<String, SimpleDateFormat> instanceCache = new HashMap<>(7);

            /**
             * Gets a cached {@code SimpleDateFormat} instance for the specified dataFieldType.
             *
             * @param dataFieldType The data field type to get the formatter for
             * @return A {@code SimpleDateFormat} configured as requested
             */
            public SimpleDateFormat getInstance(String dataFieldType) {
                Validate.notNull(dataFieldType, "dataFieldType must not be null");
                // Every caller on this thread shares the cached instance, so changing its pattern
                // or time zone would affect later calls for the same type.
                SimpleDateFormat format = instanceCache.get(dataFieldType);
                if (format == null) {
                    format = createInstance(dataFieldType);
                    instanceCache.put(dataFieldType, format);
                }
                return format;
            }

            /**
             * Creation helper
             */
            SimpleDateFormat createInstance(String dataFieldType) {

                SimpleDateFormat simpleDateFormat;
                // Any value other than these three, including "time" and unknown strings, gets the
                // time-only format.
                switch (dataFieldType) {
                    case "date":
                        simpleDateFormat = getDateFormat();
                        break;
                    case "datetime":
                        simpleDateFormat = getDateTimeFormat();
                        break;
                    case "fulltime":
                        simpleDateFormat = getFullDateTimeFormat();
                        break;
                    default:
                        simpleDateFormat = getTimeFormat();
                        break;
                }

                return simpleDateFormat;
            }

            static SimpleDateFormat getDateFormat() {
                try {
                    // The cast assumes Android returns a SimpleDateFormat. Any exception,
                    // including a failed cast or a missing context, falls back to the US pattern.
                    return (SimpleDateFormat) android.text.format.DateFormat.getDateFormat(SnappiiApplication.getContext());
                } catch (Exception e) {
                    Timber.e(e);
                    return new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                }
            }

            static SimpleDateFormat getTimeFormat() {
                try {
                    return (SimpleDateFormat) android.text.format.DateFormat.getTimeFormat(SnappiiApplication.getContext());
                } catch (Exception e) {
                    Timber.e(e);
                    return new SimpleDateFormat("hh:mm a", Locale.US);
                }
            }

            static SimpleDateFormat getDateTimeFormat() {
                try {
                    SimpleDateFormat dateFormat = (SimpleDateFormat) (android.text.format.DateFormat.getDateFormat(SnappiiApplication.getContext()));
                    SimpleDateFormat timeFormat = (SimpleDateFormat) (android.text.format.DateFormat.getTimeFormat(SnappiiApplication.getContext()));
                    // Joins the locale date and time patterns with a space; for example, "M/d/yy"
                    // and "h:mm a" give "M/d/yy h:mm a". The fallback pattern uses a comma instead
                    // of a space.
                    dateFormat.applyPattern(dateFormat.toPattern() + " " + timeFormat.toPattern());
                    return dateFormat;
                } catch (Exception e) {
                    Timber.e(e);
                    return new SimpleDateFormat("MM/dd/yyyy, hh:mm a", Locale.US);
                }
            }

            static SimpleDateFormat getFullDateTimeFormat() {
                try {
                    SimpleDateFormat dateFormat = (SimpleDateFormat) (android.text.format.DateFormat.getDateFormat(SnappiiApplication.getContext()));
                    SimpleDateFormat timeFormat = (SimpleDateFormat) (android.text.format.DateFormat.getTimeFormat(SnappiiApplication.getContext()));
                    // Appends ":ss" to the end of the joined pattern; for example, a 24-hour
                    // "HH:mm" time part becomes "HH:mm:ss".
                    dateFormat.applyPattern(dateFormat.toPattern() + " " + timeFormat.toPattern() + ":ss");
                    return dateFormat;
                } catch (Exception e) {
                    Timber.e(e);
                    return new SimpleDateFormat("MM/dd/yyyy, hh:mm:ss a", Locale.US);
                }
            }
        }
    }

    /**
     * Returns null, and logs the input, when ISO8601Utils cannot parse it.
     */
    private static Calendar parseDateTime(String s) {
        Calendar calendar = null;
        try {
            calendar = ISO8601Utils.parse(s);
        } catch (ParseException e) {
            Timber.e(e, "Failed datetime parsing: " + s);
        }
        return calendar;
    }

    public static final List<String> dayShortNames;

    static {
        // getShortWeekdays has an unused entry at index 0 because Calendar.SUNDAY is 1. Dropping
        // it makes list index 0 Sunday and index 6 Saturday, in the default locale read once at
        // class load.
        String[] dayOfTheWeekShortNames = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        dayOfTheWeekShortNames = ArrayUtils.subarray(dayOfTheWeekShortNames, 1, dayOfTheWeekShortNames.length);
        dayShortNames = Arrays.asList(dayOfTheWeekShortNames);
    }

    public static Date localStringToDateWithFormat(String date, String format, String dataFieldType) {

        // A null date throws here. Blank input returns null before any parsing.
        String tryTrimmedString = date.trim();
        if (StringUtils.isEmpty(tryTrimmedString)) {
            return null;
        }

        // The explicit pattern is tried first in the US locale. On failure, the locale-dependent
        // format for dataFieldType is tried next.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
        try {
            return dateFormat.parse(tryTrimmedString);
        } catch (ParseException e) {
            Timber.e(e);
            return localStringToDate(tryTrimmedString, dataFieldType);
        }
    }

    public static Date localStringToDate(String date, String dataFieldType) {
        // Blank and unparsable strings both yield null, so callers cannot tell the two cases
        // apart.
        if(StringUtils.isNotBlank(date)) {
            try {
                return convertStringToDate(date, dataFieldType);
            } catch (ParseException e) {
                Timber.e(e.getMessage());
            }
        } else {
            Timber.w("Empty string date to parsing");
        }
        return null;
    }

    public static String formatLocalDateTimeToUTC(String dataFieldType, String date) {
        Date oldDate = localStringToDate(date, dataFieldType);
        // An unparsable local string becomes an empty string rather than null.
        return  oldDate != null ? formatLocalDateTimeToUTC(dataFieldType, oldDate) : "";
    }

    public static String formatLocalDateTimeToUTC(DataType dataType, Date date) {
        String dataFieldType = convertDateTypeToDataFieldType(dataType);
        return formatLocalDateTimeToUTC(dataFieldType, date);
    }

    public static String convertDateTypeToDataFieldType(DataType dataType) {
        String dataFieldType;
        // DATETIME and any unlisted enum value map to "datetime". A null dataType throws
        // NullPointerException from the switch.
        switch (dataType) {
            case DATE:
                dataFieldType = "date";
                break;
            case TIME:
                dataFieldType = "time";
                break;
            case FULL_TIME:
                dataFieldType = "fulltime";
                break;
            case DATETIME:
            default:
                dataFieldType = "datetime";
                break;
        }
        return dataFieldType;
    }

    public static DataType convertDataFieldTypeToDateType(String dataFieldType) {
        DataType dataType;
        // Unrecognised strings map to DATE. A null string throws NullPointerException from the
        // switch.
        switch (dataFieldType) {
            case "datetime":
                dataType = DataType.DATETIME;
                break;
            case "time":
                dataType = DataType.TIME;
                break;
            case "fulltime":
                dataType = DataType.FULL_TIME;
                break;
            case "date":
            default:
                dataType = DataType.DATE;
                break;
        }
        return dataType;
    }

    public static boolean isDateDataField(String dataFieldType) {
        return ("date".equals(dataFieldType) ||
                "datetime".equals(dataFieldType) ||
                "time".equals(dataFieldType) ||
                "fulltime".equals(dataFieldType));
    }

    public static String formatLocalDateTimeToUTC(String dataFieldType, Date date) {

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // The digits after the dot are literal text, not pattern letters, so milliseconds are
        // never written and the output ends in an offset such as "+0000".
        String formatToUseDateTime = "yyyy-MM-dd'T'HH:mm:ss.0000000Z";

        SimpleDateFormat utcDateFormat;
        // Time-only values are moved onto today's date in the default zone, so the printed offset
        // is the one in effect today. The literal 0001-01-01 then replaces the date in the output.
        if ("time".equals(dataFieldType)) {
            Calendar currentCal = Calendar.getInstance();
            cal.set(Calendar.YEAR, currentCal.get(Calendar.YEAR));
            cal.set(Calendar.MONTH, currentCal.get(Calendar.MONTH));
            cal.set(Calendar.DAY_OF_MONTH, currentCal.get(Calendar.DAY_OF_MONTH));

            formatToUseDateTime = "0001-01-01'T'HH:mm:ss.0000000Z";
            utcDateFormat = new SimpleDateFormat(formatToUseDateTime, Locale.US);
        } else if ("date".equals(dataFieldType)) {
            // The value is truncated to local midnight, and the format then uses the first
            // zero-offset zone ID. In a UTC+2 zone, local midnight therefore prints as 22:00 of
            // the previous calendar day with "+0000".
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);

            utcDateFormat = new SimpleDateFormat(formatToUseDateTime, Locale.US);
            utcDateFormat.setTimeZone(TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]));
            cal.setTimeZone(TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]));
        } else {
            // "datetime", "fulltime" and any other type are printed in the default zone with its
            // own offset.
            utcDateFormat = new SimpleDateFormat(formatToUseDateTime, Locale.US);
        }

        return utcDateFormat.format(cal.getTime());
    }

    /**
     * Uses the default locale and zone. parse stops after the ".SSS" part, so any trailing offset
     * text is ignored and the value is read as local time. For time-only input, the placeholder is
     * swapped for today's date so the parse succeeds. The date fields are then reset to
     * 1970-01-01, keeping only the time of day.
     */
    public static Date parseUTCStringDateForFormulas(String dateOrTimeToParse) throws ParseException {
        String pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS";
        SimpleDateFormat val = new SimpleDateFormat(pattern);
        val.setTimeZone(TimeZone.getDefault());

        Date date;
        if (dateOrTimeToParse.contains("0001-01-01")) {
            SimpleDateFormat currentDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String currentDate = currentDateFormat.format(Calendar.getInstance().getTime());
            dateOrTimeToParse = dateOrTimeToParse.replace("0001-01-01", currentDate);
            date = val.parse(dateOrTimeToParse);

            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.set(Calendar.YEAR, 1970);
            cal.set(Calendar.MONTH, 0);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            date = cal.getTime();
        } else {
            date = val.parse(dateOrTimeToParse);
        }

        return date;
    }

    public static Date parseUTCStringDate(String dateOrTimeToParse, String dateFieldType) throws ParseException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        Date date;
        if ("date".equals(dateFieldType)) {
            // Reads only the "yyyy-MM-dd" prefix as local midnight; any time part after it is
            // ignored.
            date = simpleDateFormat.parse(dateOrTimeToParse);
        } else {
            String pattern = "yyyy-MM-dd'T'HH:mm:ss.0000000Z";
            SimpleDateFormat val = new SimpleDateFormat(pattern, Locale.US);
            // The zero-offset zone applies only if the string's own "Z" offset is not read. When
            // it is read, that offset decides the instant.
            val.setTimeZone(TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]));

            String currentDate = simpleDateFormat.format(Calendar.getInstance().getTime());

            // The placeholder date for time-only values becomes today's date, formatted in the
            // default zone.
            String dateWithCurrentDay = dateOrTimeToParse.replace("0001-01-01", currentDate);
            try {
                date = val.parse(dateWithCurrentDay);
            } catch (ParseException e) {
                // The second attempt reuses the zero-offset zone with a milliseconds pattern. If
                // it also fails, a new ParseException is thrown with the original string as its
                // message and error offset 0.
                pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS";
                val.applyPattern(pattern);
                try {
                    date = val.parse(dateWithCurrentDay);
                } catch (ParseException e1) {
                    Timber.e(e1.getMessage());
                    throw new ParseException(dateOrTimeToParse, 0);
                }
            }
        }

        return date;
    }

    /**
     * Ignores dataFieldType and returns null on failure, the same as parseLocalDateTime.
     */
    public static Calendar parseUTCDateTime(String dataFieldType, String dateString) {
        return parseDateTime(dateString);
    }

    public static Calendar parseLocalDateTime(String dataFieldType, String dateString) {
        return parseDateTime(dateString);
    }

    public static void copyCalendar(Calendar source, Calendar target) {
        target.setTimeInMillis(source.getTimeInMillis());
    }

    /**
     * Moves to 00:00:01 on the first day of the next month and then subtracts two seconds, giving
     * 23:59:59 on the last day. A Calendar on the 15th of a 30-day month becomes the 30th at
     * 23:59:59. Milliseconds keep the source value.
     */
    public static Calendar getLastSecondOfMonth(Calendar date) {
        Calendar lastSecond = Calendar.getInstance();
        copyCalendar(date, lastSecond);
        lastSecond.add(Calendar.MONTH, 1);
        lastSecond.set(Calendar.DAY_OF_MONTH, 1);
        lastSecond.set(Calendar.HOUR_OF_DAY, 0);
        lastSecond.set(Calendar.MINUTE, 0);
        lastSecond.set(Calendar.SECOND, 1);
        lastSecond.add(Calendar.SECOND, -2);
        return lastSecond;
    }

    /**
     * The result is 00:00:01 on day 1, not midnight, and milliseconds keep the source value.
     */
    public static Calendar getFirstSecondOfMonth(Calendar date) {
        Calendar firstSecondOfMonth = Calendar.getInstance();
        copyCalendar(date, firstSecondOfMonth);
        firstSecondOfMonth.set(Calendar.DAY_OF_MONTH, 1);
        firstSecondOfMonth.set(Calendar.HOUR_OF_DAY, 0);
        firstSecondOfMonth.set(Calendar.MINUTE, 0);
        firstSecondOfMonth.set(Calendar.SECOND, 1);
        return firstSecondOfMonth;
    }

    public static Date convertStringToDate(String date, String dataFieldType) throws ParseException {

        // Uses this thread's cached formatter. A null dataFieldType fails the Validate check in
        // getInstance.
        SimpleDateFormat dateFormat = DateFormatHolder.formatFor(dataFieldType);

        return dateFormat.parse(date);
    }

    public static String convertDateToLocalString(Date date, DataType dataType) {
        String dataFieldType = convertDateTypeToDataFieldType(dataType);
        return convertDateToLocalString(date, dataFieldType);
    }

    public static String convertDateToLocalString(Date date, String dataFieldType) {

        // Formats with the same per-thread formatter that convertStringToDate parses with, so a
        // string written here for a given type reads back with that type.
        SimpleDateFormat dateFormat = DateFormatHolder.formatFor(dataFieldType);

        return dateFormat.format(date);
    }
}
