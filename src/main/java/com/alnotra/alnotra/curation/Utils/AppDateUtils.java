/*
 * Converts between date strings and Date objects with SimpleDateFormat and formats durations as
 * clock-style text. On missing or unparsable input these methods return null or an empty string
 * instead of throwing. The millisecond constants give callers fixed-length time units.
 */
package com.alnotra.alnotra.curation.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.threeten.bp.Duration;

public class AppDateUtils {
    /**
     * Millisecond lengths of fixed units. MONTH is 30 days (30 × 86,400,000) and YEAR is 365 days;
     * both are long because they exceed the int range.
     */
    public static final int SEC = 1000;
    public static final int MIN = 60000;
    public static final int HOUR = 3600000;
    public static final int DAY = 86400000;
    public static final long MONTH = 2592000000L;
    public static final long YEAR = 31536000000L;

    public static Date getDateFromString(String dateStr) {
        // The X letter accepts either a Z or a numeric offset such as +09 or +0900 after the
        // seconds.
        String dateFormat = "yyyy-MM-dd'T'HH:mm:ssX";
        return getDateFromString(dateStr, dateFormat);
    }

    public static Date getDateFromString(String dateStr, String pattern) {
        // Null input, an empty string and the literal text "null" all return null. Any string the
        // pattern cannot parse also returns null.
        if (dateStr == null || dateStr.equals("") || dateStr.equals("null")) {
            return null;
        }
        SimpleDateFormat format  = new SimpleDateFormat(pattern, Locale.US);
        Date returnDate = null;
        try {
            returnDate = format.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return returnDate;
    }

    public static String getStringFromDate(Date date, String pattern) {
        if (date == null || pattern == null) {
            return "";
        }
        // Formats with the device locale, whereas parsing is fixed to Locale.US so that reading
        // input does not depend on device settings.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        return format.format(date);
    }

    public static String getStringFromDuration(Duration duration) {
        if (duration == null) {
            return "";
        }
        long millis = duration.toMillis();
        // Subtracting the default zone's offset at the epoch cancels the zone used by the formatter.
        // For example, 90,000 ms prints as "01:30".
        int rawOffset = TimeZone.getDefault().getOffset(0L);
        // At one hour (3,600,000 ms) or more, the H:mm:ss form is used; for example, 3,723,000 ms
        // prints as 1:02:03.
        return getStringFromDate(new Date(millis - rawOffset), millis >= 3600000 ? "H:mm:ss" : "mm:ss");
    }
}
