/*
 * Converts Dates to and from strings: locale-aware display text from the Context's Android
 * formatters, GMT ISO 8601 text for exchange, and timestamped file names. Parsing tries a pattern
 * list in order and returns the first success, logging and returning null if none match. Display
 * methods return an empty string, not null, for a null date.
 */
package tv.dratenix.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import tv.dratenix.support.LoiLog;

public class DateFormatter {

    @NonNull
    public static String formatDisplayDateString(
            @NonNull Context context,
            @Nullable Date date
    ) {
        if (date == null) return "";
        java.text.DateFormat displayFormat =
                android.text.format.DateFormat.getLongDateFormat(context);
        return displayFormat.format(date);
    }

    @NonNull
    public static String formatDisplayTimeString(
            @NonNull Context context,
            @Nullable Date date
    ) {
        if (date == null) return "";
        java.text.DateFormat displayFormat =
                android.text.format.DateFormat.getTimeFormat(context);
        return displayFormat.format(date);
    }

    @NonNull
    public static String formatDisplayDateTimeString(
            @NonNull Context context,
            @Nullable Date date
    ) {
        if (date == null) return "";
        // Date and time are formatted separately with the locale's long-date and time formats,
        // then joined by one space.
        return formatDisplayDateString(context, date)
                + " " + formatDisplayTimeString(context, date);
    }

    @NonNull
    public static String formatDisplayDateTimeStringWithoutYear(
            @NonNull Context context,
            @Nullable Date date
    ) {
        if (date == null) return "";
        // Without FORMAT_SHOW_YEAR, DateUtils shows the year only when the date is not in the
        // current year.
        return DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
    }

    @Nullable
    public static String dateTimeToStringISO8601(@Nullable Date src) {
        if (src == null) return null;
        // The literal 'Z' is correct only because the next line forces GMT; milliseconds are not
        // written.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        return fmt.format(src);
    }

    /**
     * Order matters because parse reads from the start and need not consume the whole string. A
     * zone-less pattern placed earlier would match a longer input and silently drop its offset. So
     * patterns with a zone come before the two without one, which are then read as GMT.
     */
    private static String[] ISO8601_DATETIME_PATTERNS = new String[]{
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ssZZZZZ",
            "yyyy-MM-dd'T'HH:mm:ssZZZZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
    };

    @Nullable
    private static Date parseDate(
            @NonNull String dateString,
            @NonNull String[] dateFormats
    ) {
        SimpleDateFormat fmt = new SimpleDateFormat();
        // Lenient parsing rolls out-of-range fields over, e.g. month 13 becomes January of the
        // next year.
        fmt.setLenient(true);
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        for (String format : dateFormats) {
            // One formatter is reused for every pattern; applyPattern swaps its pattern but keeps
            // the lenient and GMT settings.
            fmt.applyPattern(format);
            try {
                Date date = fmt.parse(dateString);
                if (date != null) return date;
            } catch (ParseException e) {
                // Ignore
            }
        }
        LoiLog.w("Failed to parse date. str=" + dateString);
        return null;
    }

    @Nullable
    public static Date dateTimeFromStringISO8601(@Nullable String dateString) {
        // Null or empty input returns null without reaching the warning log.
        if (dateString == null || dateString.length() <= 0)
            return null;
        return parseDate(dateString, ISO8601_DATETIME_PATTERNS);
    }

    public static String createFileName(
            Context context,
            String prefix,
            String suffix
    ) {
        StringBuilder builder = new StringBuilder();

        if (prefix != null)
            builder.append(prefix);

        char[] fmtOrder = android.text.format.DateFormat.getDateFormatOrder(context);
        SimpleDateFormat fmt;
        // Locales whose date order starts with the year get yyyyMMdd; all others, month-first ones
        // included, get ddMMyyyy.
        if (fmtOrder.length > 0 && fmtOrder[0] == android.text.format.DateFormat.YEAR) {
            fmt = new SimpleDateFormat("yyyyMMdd_HHmmss");
        } else {
            fmt = new SimpleDateFormat("ddMMyyyy_HHmmss");
        }

        // Uses the current time in the default zone and adds no separators. For example, prefix
        // "IMG_" and suffix ".jpg" give "IMG_" + 8 digits + "_" + 6 digits + ".jpg".
        builder.append(fmt.format(new Date()));

        if (suffix != null)
            builder.append(suffix);

        return builder.toString();
    }

    private DateFormatter() { }

}
