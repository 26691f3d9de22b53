/*
 * Converts, parses and formats dates for an app that keeps times as JST-based values and shifts
 * them by the app time zone's offset in minutes from getJpTimeDiff. init must run first with an
 * Activity: it loads the display patterns from string resources and, on 12-hour devices, swaps the
 * time part inside the combined patterns. Display formatting uses the app language's locale, while
 * JSON strings and parsing use fixed Locale.US patterns. Offsets are mostly applied by adding
 * milliseconds to Date values. convertDateToTimezone and the server-time fetch instead also pin
 * the formatter or parser to the Japan zone.
 */
package com.alnotra.alnotra.Util;

import android.app.Activity;
import android.text.format.DateFormat;

import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.AlnoTraApplication;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AppDateUtils {
    /**
     * Reports whether server time was obtained; on failure the date is null.
     */
    public interface DateUtilCallback {
        void finish(boolean success, Date serverDate);
    }
    
    /**
     * A 365-day year in milliseconds. The trailing L makes the last multiplication long, because
     * the product, 31,536,000,000, is beyond int range; DAY, at 86,400,000, still fits in an int.
     */
    public static final long YEAR = 365 * 24 * 60 * 60 * 1000L;
    public static final int DAY = 24 * 60 * 60 * 1000;
    public static final int HOUR = 60 * 60 * 1000;
    public static final int MIN = 60 * 1000;
    public static final int SEC = 1000;
    /**
     * IDs accepted by getFormat. Only IDs 0 to 5 have their own fixed pattern in
     * getDateJsonString.
     */
    public static final int FORMAT_ID_YMDHMS = 0;
    public static final int FORMAT_ID_YMDHM = 1;
    public static final int FORMAT_ID_YMD = 2;
    public static final int FORMAT_ID_MD = 3;
    public static final int FORMAT_ID_HMS = 4;
    public static final int FORMAT_ID_HM = 5;
    public static final int FORMAT_ID_YMDEHM = 6;
    public static final int FORMAT_ID_YMDE = 7;
    public static final int FORMAT_ID_MDE = 8;
    public static final int FORMAT_ID_RESERVATION = 9;
    public static final int FORMAT_ID_RANKING = 10;
    public static final int FORMAT_ID_MONTH = 11;
    public static final int FORMAT_ID_GMT_TIMEZONE = 12;
    public static final int FORMAT_ID_YMDEHMDASH = 13;
    public static final int FORMAT_ID_MD_SLASH = 14;
    /**
     * IDs for getTimeZoneById; getDateFromString uses -1 to mean no explicit zone.
     */
    public static final int TIMEZONE_JAPAN = 1;
    public static final int TIMEZONE_UTC = 2;
    /**
     * Display patterns filled from string resources by init; until then they are empty strings.
     */
    private static String sDateFormatYMDHMS = "";
    private static String sDateFormatYMDHM = "";
    private static String sDateFormatYMD = "";
    private static String sDateFormatMD = "";
    private static String sDateFormatHMS = "";
    private static String sDateFormatHM = "";
    private static String sDateFormatYMDEHM = "";
    private static String sDateFormatYMDE = "";
    private static String sDateFormatMDE = "";
    private static String sDateFormatReservation = "";
    private static String sDateFormatRanking = "";
    /**
     * init never changes this pattern, but it is formatted with the app locale, so it still gives
     * localized short month names.
     */
    private static String sDateFormatMonth = "MMM";
    private static boolean sIs24HourFormat = false;
    /**
     * Public and mutable. It is the default for every overload that takes no timezone flag, so
     * changing it affects all such calls.
     */
    public static boolean sUseTimezone = true;

    /**
     * With a 12-hour device setting, the 24-hour time patterns are replaced by the 12-hour ones,
     * both on their own and inside the combined date-time patterns, through plain substring
     * replace. A combined pattern that lacks the exact 24-hour text stays unchanged. The YMDE,
     * MDE, reservation and ranking patterns are never adjusted.
     */
    public static void init(final Activity activity) {
        sIs24HourFormat = DateFormat.is24HourFormat(activity);
        sDateFormatYMDHMS = activity.getString(R.string.common_date);
        sDateFormatYMDHM = activity.getString(R.string.common_date_ymdhm);
        sDateFormatYMD = activity.getString(R.string.common_date_ymd);
        sDateFormatMD = activity.getString(R.string.common_date_md);
        sDateFormatHMS = activity.getString(R.string.common_time_24);
        sDateFormatHM = activity.getString(R.string.common_time_24_hm);
        sDateFormatYMDEHM = activity.getString(R.string.common_date_ymdehm);
        sDateFormatYMDE = activity.getString(R.string.common_date_ymde);
        sDateFormatMDE = activity.getString(R.string.common_date_mde);
        sDateFormatReservation = activity.getString(R.string.common_date_reservation);
        sDateFormatRanking = activity.getString(R.string.top_textView_ranking);

        if (!sIs24HourFormat) {
            sDateFormatHMS = activity.getString(R.string.common_time_12);
            sDateFormatHM = activity.getString(R.string.common_time_12_hm);
            String replaceTarget_hms = activity.getString(R.string.common_time_24);
            String replaceTarget_hm = activity.getString(R.string.common_time_24_hm);
            sDateFormatYMDHMS = sDateFormatYMDHMS.replace(replaceTarget_hms, sDateFormatHMS);
            sDateFormatYMDHM = sDateFormatYMDHM.replace(replaceTarget_hm, sDateFormatHM);
            sDateFormatYMDEHM = sDateFormatYMDEHM.replace(replaceTarget_hm, sDateFormatHM);
        }
        DebugLog.d("Is24HourFormat: " + sIs24HourFormat);
    }

    public static boolean is24HourFormat() {
        return sIs24HourFormat;
    }

    /**
     * Shifts a JST-based date by the app offset only when sUseTimezone is set; otherwise it
     * returns the same Date instance.
     */
    public static Date getTimeZoneDateFromJst(Date jstDate) {
        Date date = jstDate;

        if (sUseTimezone) {
            int timezoneTime = AlnoTraApplication.getAppTimeZone().getJpTimeDiff();
            date = getTimeZoneDateFromJst(jstDate, timezoneTime);
        }
        return date;
    }

    /**
     * Adds the offset converted to milliseconds, e.g. -540 minutes gives -32,400,000 ms, which is
     * nine hours earlier.
     */
    public static Date getTimeZoneDateFromJst(Date jstDate, int minute) {
        int msminute = minute * 60 * 1000;
        return addDate(jstDate, msminute);
    }

    public static Date getJstDateFromTimeZone(Date timeZoneDate) {
        Date date = timeZoneDate;

        if (sUseTimezone) {
            int timezoneTime = AlnoTraApplication.getAppTimeZone().getJpTimeDiff();
            date = getJstDateFromTimeZone(timeZoneDate, timezoneTime);
        }
        return date;
    }

    /**
     * Subtracts the same offset, so for equal minutes it undoes getTimeZoneDateFromJst.
     */
    public static Date getJstDateFromTimeZone(Date timeZoneDate, int minute) {
        int msminute = minute * 60 * 1000;
        return addDate(timeZoneDate, -msminute);
    }

    /**
     * Moves a device-zone time to the app city's wall clock by adding the difference of the two
     * zones' raw offsets; raw offsets leave daylight saving out. Example: a device at UTC+1 and a
     * city at UTC+9 add 8 hours.
     */
    public static Date getTimeZoneDateFromDeviceTimeZone(Date timeZoneDate) {

        TimeZone timeZoneTo = TimeZone.getTimeZone(AlnoTraApplication.getAppTimeZone().getCityName());
        TimeZone timeZoneFrom = TimeZone.getDefault();

        if (timeZoneTo == null || timeZoneFrom == null) {
            return timeZoneDate;
        }
        return addDate(timeZoneDate, timeZoneTo.getRawOffset() - timeZoneFrom.getRawOffset());
    }

    /**
     * Parses the server's default pattern in the device's default zone, with no offset.
     */
    public static Date getDateFromString(String yyyyMMddHHmmSSString) {
        return getDateFromString(yyyyMMddHHmmSSString, "yyyy-MM-dd HH:mm:ss");
    }

    public static Date getDateFromString(String stringDate, String format) {
        return getDateFromString(stringDate, format, false);
    }

    public static Date getDateFromString(String stringDate, String format, boolean hasTimezone) {
        return getDateFromString(stringDate, format, hasTimezone, -1);
    }

    /**
     * Returns null for null, empty or literal "null" text, or for text that does not match the
     * pattern. A timeZone other than -1 reads the text as wall-clock time in that zone.
     * includeOffset then adds the app offset to the parsed value.
     */
    public static Date getDateFromString(String stringDate, String format, boolean includeOffset, int timeZone) {

        if (stringDate == null || stringDate.equals("") || stringDate.equals("null")) {
            return null;
        }

        // Locale.US keeps month and weekday names and digits parseable whatever the device
        // language is.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.US);

        // set time zone
        if (timeZone != -1) {
            simpleDateFormat.setTimeZone(getTimeZoneById(timeZone));
        }

        Date date = null;

        try {
            date = simpleDateFormat.parse(stringDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }

        Date convertedDate = date;

        if (includeOffset) {
            int timezoneTime = AlnoTraApplication.getAppTimeZone().getJpTimeDiff();
            convertedDate = addDate(convertedDate, timezoneTime * 60 * 1000);
        }
        return convertedDate;
    }

    /**
     * Uses the resource-backed YMDHMS display pattern and the global timezone setting.
     */
    public static String getStringFromDate(Date date) {
        return getStringFromDate(date, FORMAT_ID_YMDHMS);
    }

    public static String getStringFromDate(
            final Date serverDate, final int formatId) {
        return getStringFromDate(serverDate, formatId, sUseTimezone);
    }

    /**
     * A null date gives a single space rather than null. The app offset is added to the instant
     * before formatting, and the formatter stays in the device default zone.
     */
    public static String getStringFromDate(
            final Date serverDate, final int formatId, final boolean useTimezone) {

        if (serverDate == null) {
            return " ";
        }

        String format = getFormat(formatId);
        Date convertedDate = serverDate;
        if (useTimezone) {
            int timezoneTime = AlnoTraApplication.getAppTimeZone().getJpTimeDiff();
            convertedDate = addDate(serverDate, timezoneTime * 60 * 1000);
        }

        // set locale. if locale is not set, "DateFormat" can not change date string by language.
        Locale currentLocale;
        if (AlnoTraApplication.getLanguage() != null) {
            currentLocale = LocaleUtils.getLocale(AlnoTraApplication.getLanguage());
        } else {
            currentLocale = Locale.getDefault();
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, currentLocale);
        return simpleDateFormat.format(convertedDate);
    }

    public static String getDateJsonString(Date date) {
        return getDateJsonString(date, FORMAT_ID_YMDHMS);
    }

    /**
     * Fixed Locale.US patterns for server payloads, with no offset applied. IDs outside 0 to 5
     * keep the full yyyy-MM-dd HH:mm:ss pattern, and a null date gives a single space.
     */
    public static String getDateJsonString(Date date, final int formatId) {

        if (date == null) {
            return " ";
        }

        String format = "yyyy-MM-dd HH:mm:ss";
        switch (formatId) {
            case FORMAT_ID_YMDHMS:
                format = "yyyy-MM-dd HH:mm:ss";
                break;
            case FORMAT_ID_YMDHM:
                format = "yyyy-MM-dd HH:mm";
                break;
            case FORMAT_ID_YMD:
                format = "yyyy-MM-dd";
                break;
            case FORMAT_ID_MD:
                format = "MM-dd";
                break;
            case FORMAT_ID_HMS:
                format = "HH:mm:ss";
                break;
            case FORMAT_ID_HM:
                format = "HH:mm";
                break;
            default:
                break;
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.US);
        return simpleDateFormat.format(date);
    }

    /**
     * Formats with a caller-given pattern, Locale.US and the device zone; a null date or pattern
     * gives a single space.
     */
    public static String getStringFromDateWithFormat(Date date, String format) {

        if (date == null || format == null) {
            return " ";
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.US);

        return simpleDateFormat.format(date);
    }

    /**
     * The date part of getCurrentTimeFromDevice, as yyyy-MM-dd.
     */
    public static String getTodayString() {
        return getDateJsonString(getCurrentTimeFromDevice(), FORMAT_ID_YMD);
    }

    public static String getYesterdayString() {
        return getDateJsonString(getYesterdayDate(), FORMAT_ID_YMD);
    }

    /**
     * Exactly 24 hours before the current device value, not a calendar day, so across a
     * daylight-saving change the wall-clock hour differs; getTomorrowDate works the same way
     * forward.
     */
    public static Date getYesterdayDate() {
        return addDate(getCurrentTimeFromDevice(), -1 * DAY);
    }

    public static Date getTomorrowDate() {
        return addDate(getCurrentTimeFromDevice(), DAY);
    }

    public static Date addDate(final Date date, final long deltaTime) {
        if (date == null) {
            return null;
        }
        long targetTime = date.getTime();
        targetTime += deltaTime;
        return new Date(targetTime);
    }

    /**
     * Counts whole 24-hour periods between two instants, truncated toward zero: 36 hours gives 1
     * and minus 36 hours gives -1. Null arguments throw.
     */
    public static int getPastDays(Date fromDate, Date toDate){
        return (int) ((toDate.getTime() - fromDate.getTime()) / AppDateUtils.DAY);
    }

    /**
     * Compares calendar days. Both dates are cut to midnight by formatting them as yyyy-MM-dd and
     * parsing the result back, and rounding absorbs 23- or 25-hour days. Example: from 23:00 to
     * 01:00 the next day gives 1 here but 0 from getPastDays. Results below zero are clamped to 0.
     */
    public static int getPastDaysWithoutHour(Date fromDate, Date toDate){
        Date fixedToDate = AppDateUtils.getDateFromString(AppDateUtils.getDateJsonString(toDate, FORMAT_ID_YMD) + " 00:00:00");
        Date fixedFromDate = AppDateUtils.getDateFromString(AppDateUtils.getDateJsonString(fromDate, FORMAT_ID_YMD) + " 00:00:00");
        int result = (int) Math.round((fixedToDate.getTime() - fixedFromDate.getTime()) / (double) AppDateUtils.DAY);
        return result < 0 ? 0 : result;
    }

    /**
     * Converts now from the device zone to the app city's wall clock, then removes the app offset,
     * giving a JST-based value comparable with server dates.
     */
    public static Date getCurrentTimeFromDevice() {
        return getJstDateFromTimeZone(getTimeZoneDateFromDeviceTimeZone(new Date()));
    }

    /**
     * Fetches the time zone and server time through UserDataManager and reports the result through
     * the callback, which may be null. The callback gets (false, null) when there is no
     * UserDataManager instance or the fetch fails.
     */
    public static void getCurrentTimeFromNict(final NetworkHelper networkUtil,
                                              final DateUtilCallback callback) {

        if (UserDataManager.getInstance() == null) {
            if (callback != null) {
                callback.finish(false, null);
            }
            return;
        }

        final UserDataManager userDataManager = UserDataManager.getInstance();
        userDataManager.requestFetchTimeZone(networkUtil, new UserDataManager.Callback() {
            @Override
            public void finish(boolean isSuccess) {
                if (!isSuccess) {
                    if (callback != null) {
                        callback.finish(false, null);
                    }
                    return;
                }

                Date currentTime = null;
                // When the server time is null or empty, the callback gets (false, null).
                if (userDataManager.getServerTime() != null &&
                        !userDataManager.getServerTime().isEmpty()) {
                    // Server time is read as Japan wall-clock time, then passed through the same
                    // two conversions as getCurrentTimeFromDevice, so device and server values can
                    // be compared. If parsing fails, the null carries through and the callback
                    // gets (false, null).
                    currentTime = AppDateUtils.getDateFromString(userDataManager.getServerTime(),
                            "yyyy-MM-dd HH:mm:ss", false, AppDateUtils.TIMEZONE_JAPAN);
                    currentTime = AppDateUtils.getTimeZoneDateFromDeviceTimeZone(currentTime);
                    currentTime = getJstDateFromTimeZone(currentTime);
                    if (callback != null) {
                        callback.finish((currentTime != null), currentTime);
                    }
                } else if (callback != null) {
                    callback.finish(false, null);
                }
            }
        });
    }

    public static Date getDateMidnight(Date date) {
        return getDateMidnight(date, sUseTimezone);
    }

    /**
     * Finds midnight of the date's day as seen in the device zone by formatting it as yyyy-MM-dd
     * and reparsing. With hasTimezone, the app offset is then added. A null date yields null.
     */
    public static Date getDateMidnight(Date date, boolean hasTimezone) {

        String yyyymmdd = AppDateUtils.getDateJsonString(date, FORMAT_ID_YMD) + " 00:00:00";
        Date dateMidnight = AppDateUtils.getDateFromString(yyyymmdd);

        if (hasTimezone) {
            int timezoneTime = AlnoTraApplication.getAppTimeZone().getJpTimeDiff();
            dateMidnight = addDate(dateMidnight, timezoneTime * 60 * 1000);
        }

        return dateMidnight;
    }

    /**
     * Always adds the app offset, whatever sUseTimezone says.
     */
    public static Date getAppTimezoneDate(Date date) {
        int timezoneTime = AlnoTraApplication.getAppTimeZone().getJpTimeDiff();
        return addDate(date, timezoneTime * 60 * 1000);
    }

    /**
     * With useDefaultLocale, this uses the app language's locale, or the device locale when no
     * language is set; otherwise it uses Locale.US.
     */
    public static String convertDateToTimezone(final Date date, final int formatId,
                                               final int timeDiffMinute, final boolean useDefaultLocale) {
        Locale locale = Locale.US;
        if (useDefaultLocale) {
            locale = (AlnoTraApplication.getLanguage() != null)
                    ? LocaleUtils.getLocale(AlnoTraApplication.getLanguage()) : Locale.getDefault();
        }
        return convertDateToTimezone(date, formatId, timeDiffMinute, locale);
    }

    public static String convertDateToTimezone(final Date date, final int formatId,
                                               final int timeDiffMinute) {
        return convertDateToTimezone(date, formatId, timeDiffMinute, Locale.US);
    }

    /**
     * Shifts by timeDiffMinute and formats in the Japan zone, so the output does not depend on the
     * device zone. Example: an instant shown as 10:00 in Japan, with -540 minutes, prints 01:00.
     */
    public static String convertDateToTimezone(final Date date, final int formatId,
                                               final int timeDiffMinute, final Locale locale) {

        Date timezoneDate = getTimeZoneDateFromJst(date, timeDiffMinute);

        SimpleDateFormat dateFormat = new SimpleDateFormat(getFormat(formatId), locale);
        dateFormat.setTimeZone(getTimeZoneById(TIMEZONE_JAPAN));
        return dateFormat.format(timezoneDate);
    }

    /**
     * IDs 12 to 14 use fixed patterns and the others read the fields set by init. Unknown IDs fall
     * back to the YMDHMS display pattern.
     */
    public static String getFormat(final int formatId) {
        String format;
        switch (formatId) {
            case FORMAT_ID_YMDHMS:
                format = sDateFormatYMDHMS;
                break;
            case FORMAT_ID_YMDHM:
                format = sDateFormatYMDHM;
                break;
            case FORMAT_ID_YMD:
                format = sDateFormatYMD;
                break;
            case FORMAT_ID_MD:
                format = sDateFormatMD;
                break;
            case FORMAT_ID_HMS:
                format = sDateFormatHMS;
                break;
            case FORMAT_ID_HM:
                format = sDateFormatHM;
                break;
            case FORMAT_ID_YMDEHM:
                format = sDateFormatYMDEHM;
                break;
            case FORMAT_ID_YMDE:
                format = sDateFormatYMDE;
                break;
            case FORMAT_ID_MDE:
                format = sDateFormatMDE;
                break;
            case FORMAT_ID_RESERVATION:
                format = sDateFormatReservation;
                break;
            case FORMAT_ID_RANKING:
                format = sDateFormatRanking;
                break;
            case FORMAT_ID_MONTH:
                format = sDateFormatMonth;
                break;
            case FORMAT_ID_GMT_TIMEZONE:
                format = "yyyy-MM-dd'T'HH:mm:ss";
                break;
            case FORMAT_ID_YMDEHMDASH:
                format = "yyyy-MM-dd (EEE) HH:mm";
                break;
            case FORMAT_ID_MD_SLASH:
                format = "MM/dd";
                break;
            default:
                format = sDateFormatYMDHMS;
                break;
        }
        return format;
    }

    /**
     * Any ID other than TIMEZONE_JAPAN, including -1, yields UTC.
     */
    public static TimeZone getTimeZoneById(final int id) {
        TimeZone timeZone;

        switch (id) {
            case TIMEZONE_JAPAN:
                timeZone = TimeZone.getTimeZone("Japan");
                break;
            default: // TIMEZONE_UTC
                timeZone = TimeZone.getTimeZone("UTC");
                break;
        }

        return timeZone;
    }

    /**
     * Returns milliseconds: the part of the app offset beyond whole and half hours. The absolute
     * offset is converted to hours rounded to two decimals, and the fractional hour is turned into
     * ms. Example: 345 minutes gives 5.75 hours and a fraction of 0.75, so 45 minutes, or
     * 2,700,000 ms. 330 minutes gives 0.5, which is 30 minutes and is reset to 0. A missing app
     * time zone or a zero offset gives 0.
     */
    public static long getStartMinutes() {
        long startMinutes = 0;
        if (AlnoTraApplication.getAppTimeZone() != null) {

            if (AlnoTraApplication.getAppTimeZone().getJpTimeDiff() != 0) {
                // offset in hours, rounded to two decimals
                float timeDiff = (float) Math.abs(AlnoTraApplication.getAppTimeZone().getJpTimeDiff());
                timeDiff = Math.round((timeDiff / (float) 60 * 100f)) / 100f;

                int integerPart = (int) timeDiff;

                // fractional hour part in ms; whole and half hour offsets give 0
                startMinutes = (long) (((timeDiff - integerPart) * 60) * 60000);
                if (startMinutes == 30 * 60 * 1000 || startMinutes == 0) {
                    startMinutes = 0;
                }
            }
        }

        return startMinutes;
    }

}
