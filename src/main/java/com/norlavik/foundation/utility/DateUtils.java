/*
 * Static date and time helpers built on both java.util.Date with SimpleDateFormat and java.time.
 * Every SimpleDateFormat is created inside the call, so no formatter instance is shared between
 * threads. Methods taking plain date strings use LocalDate.parse, which needs ISO yyyy-MM-dd and
 * throws on anything else. getDateByFormat instead returns null on a mismatch.
 */
package com.norlavik.foundation.utility;

import jakarta.validation.constraints.NotEmpty;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Optional;
import java.util.TimeZone;

public class DateUtils {
    public static final String UTC_ZONE = "UTC";
    public static final String LONG_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    public static final String SHORT_DATE_TIME_FORMAT = "MM/dd/yyyy HH:mm";
    public static final String SHORT_DATE_TIME_FORMAT_YY = "MM/dd/yy HH:mm";
    public static final String SHORT_DATE_TIME_NUM_FORMAT = "MMddyyyyHHmmssSSS";
    public static final String SHORT_DATE_FORMAT = "yyyy-MM-dd";
    public static final String LONG_DATE_WITH_ZONE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssX";
    public static final String LONG_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Method returns the current time in the String format "MMddyyyyHHmmssSSS"
     *
     * @return Current time in String format "MMddyyyyHHmmssSSS"
     */
    public static String getCurrentTimeInString() {
        // Uses the JVM default time zone, unlike getCurrentUTCTimeStampInString.
        DateFormat dateFormat = new SimpleDateFormat(SHORT_DATE_TIME_NUM_FORMAT);
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Method takes the date in long value and converts it in Date and returns.
     *
     * @param milliSec Long value of date.
     * @return Date object
     */
    public static Date convertLongDate(Long milliSec) {
        // A null milliSec is unboxed here and throws NullPointerException.
        return new Date(milliSec);
    }

    /**
     * Method takes the date in string format and convert it in Date Object.
     *
     * @param dateStr   Date in String format.
     * @param formatStr Input String date Format.
     * @return Date Object for the string date.
     */
    public static Date getDateByFormat(String dateStr, String formatStr) {
        // Stays null for null input or for text that does not match formatStr.
        Date returnDate = null;
        if (dateStr != null) {
            DateFormat format = new SimpleDateFormat(formatStr);
            format.setLenient(false); // this is required else it will convert the value even if it is invalid
            try {
                returnDate = format.parse(dateStr);
            } catch (ParseException e) {
                // Ignored
            }
        }
        return returnDate;
    }

    /**
     * Method takes the date in string format and convert it in passed format Object.
     *
     * @param dateStr Date in String format.
     * @return String Date.
     */
    public static String convertDateFormat(String dateStr) {
        // Reads MM/dd/yyyy HH:mm and writes MMddyyyyHHmmssSSS, so the seconds and milliseconds
        // always come out as 00 and 000; null when getDateByFormat gives null.
        SimpleDateFormat formatter = new SimpleDateFormat(SHORT_DATE_TIME_NUM_FORMAT);
        return Optional.ofNullable(getDateByFormat(dateStr, SHORT_DATE_TIME_FORMAT)).map(formatter::format).orElse(null);
    }

    /**
     * Method takes the date in string format and convert it in passed format Object.
     *
     * @param dateStr Date in String format.
     * @return String Date.
     */
    public static String convertDateFormat(String dateStr, String sourceFormat, String targetFormat) {
        // dateStr must match sourceFormat, or the result is null; the parsed Date is then rendered
        // in targetFormat.
        SimpleDateFormat formatter = new SimpleDateFormat(targetFormat);
        return Optional.ofNullable(getDateByFormat(dateStr, sourceFormat)).map(formatter::format).orElse(null);
    }

    public static String getCurrentUTCTimeStampInString(String format) {
        DateFormat dateFormat = new SimpleDateFormat(format);
        // Setting UTC makes the result independent of the server's default zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone(UTC_ZONE));
        Date date = new Date();
        return dateFormat.format(date);
    }

    public static boolean isDateInFutureBucket(String date, long plusDays) {
        // True when date falls on or before today plus plusDays, which includes every past date.
        // With plusDays 2, a date two days ahead gives true and one three days ahead gives false.
        // A null or empty date gives false.
        return org.springframework.util.StringUtils.hasLength(date) && !LocalDate.now().plusDays(plusDays).isBefore(LocalDate.parse(date));
    }

    public static boolean isFutureDate(String date) {
        // Strictly after today: today itself gives false, and a null or empty string gives false.
        return org.springframework.util.StringUtils.hasLength(date) && LocalDate.now().isBefore(LocalDate.parse(date));
    }

    public static String addDaysToCurrentUTCTimeStamp(int days, String format) {
        // The UTC wall-clock time is taken as text without milliseconds and reparsed as a
        // LocalDateTime, so the day arithmetic runs on UTC time rather than local time.
        String utcString = getCurrentUTCTimeStampInString(LONG_DATE_TIME_FORMAT);
        LocalDateTime localDateTime = LocalDateTime.parse(utcString);
        LocalDateTime adjustedDateTime = localDateTime.plusDays(days);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format);
        return adjustedDateTime.format(formatter);
    }

    /**
     * Method returns the current time in the String format
     *
     * @return Current time in String format
     */
    public static String getCurrentTimeStampWithSpecifiedTimeZone(String tz, String format) {
        DateFormat formatter = new SimpleDateFormat(format);
        // TimeZone.getTimeZone falls back to GMT for an unrecognised ID instead of failing.
        formatter.setTimeZone(TimeZone.getTimeZone(tz));
        return formatter.format(new Date());
    }

    public static String getCurrentDate() {
        return LocalDate.now().toString();
    }

    public static String addDaysToCurrentDate(long days) {
        return LocalDate.now().plusDays(days).toString();
    }

    public static String addDaysToDate(String date, long days) {
        // Returns null for null or empty input rather than throwing.
        return org.springframework.util.StringUtils.hasLength(date) ? LocalDate.parse(date).plusDays(days).toString() : null;
    }

    public static int compareTo(@NotEmpty String from, @NotEmpty String to) {
        // Negative when from is earlier than to, zero when they are equal, positive when from is
        // later.
        return LocalDate.parse(from).compareTo(LocalDate.parse(to));
    }

    public static Date getShortDateTime(String dateStr) {
        // Follows the same null-on-mismatch rule as getDateByFormat.
        return getDateByFormat(dateStr, SHORT_DATE_TIME_FORMAT);
    }

    public static String convertZonedToUTC(String inputDateString) {
        try {
            DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern(LONG_DATE_WITH_ZONE_FORMAT);
            ZonedDateTime zonedDateTime = ZonedDateTime.parse(inputDateString, inputFormatter);
            DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern(LONG_DATE_FORMAT).withZone(ZoneOffset.UTC);
            return outputFormatter.format(zonedDateTime.toInstant());
        } catch (Exception e) {
            // Any exception, including input that does not match LONG_DATE_WITH_ZONE_FORMAT,
            // yields the current UTC time in LONG_DATE_FORMAT instead of an error.
            return getCurrentUTCTimeStampInString(LONG_DATE_FORMAT);
        }
    }

}
