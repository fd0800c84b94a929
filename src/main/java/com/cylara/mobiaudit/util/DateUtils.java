/*
 * Every parse method goes through parse, which first normalizes the text against SERVER_FORM and
 * then tries PATTERNS one by one with the strict parseExactly; the methods differ only in the zone
 * applied when the text names none. Each call to format and parseExactly creates its own
 * SimpleDateFormat, so no formatter is shared between threads. The display methods use DateFormat
 * instances for the default locale.
 */
package com.cylara.mobiaudit.util;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dates as the server and the survey pages write them, and as the screens show them.
 * The server writes "yyyy-MM-dd HH:mm:ss" (a 'T' in place of the space, fractions of a second, a
 * trailing "Z" or an offset such as "+02:00", and a date alone are read too); the UTC fields are in
 * UTC, the others in the device's time zone unless they name a zone. The parse methods give null
 * for null, empty or unreadable text; the display formats give "" for null.
 * Shown dates use the device's locale and time zone.
 */
public class DateUtils {
    private static final String WIRE_PATTERN = "yyyy-MM-dd HH:mm:ss";
    /**
     * Longest first: parseExactly demands that the whole text be consumed, so "2017-03-24 11:05"
     * fails the first pattern and matches the second, and a bare date falls through to the third.
     */
    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
    private static final String[] TIME_PATTERNS = {"HH:mm:ss", "HH:mm"};
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    /** Date [time], fractions of a second (dropped), zone ("Z" or an offset). */
    private static final Pattern SERVER_FORM = Pattern.compile(
            "(\\d{4}-\\d\\d-\\d\\d(?: \\d\\d:\\d\\d(?::\\d\\d)?)?)(?:\\.\\d+)?\\s*(Z|[+-]\\d\\d:?\\d\\d)?");

    /** A UTC date and time of the server (Survey dueUtc, startUtc). */
    public static Date parseUtc(String text) {
        return parse(text, UTC);
    }

    /** A planned date, a local date (and time) of the survey. */
    public static Date parsePlanned(String text) {
        return parse(text, TimeZone.getDefault());
    }

    /** The server's current time in the inbox (UTC). */
    public static Date parseServerDate(String text) {
        return parse(text, UTC);
    }

    /** A local date and time (an opportunity's due date, a page's date, an attachment's date). */
    public static Date parseDate(String text) {
        return parse(text, TimeZone.getDefault());
    }

    /** A time of day ("HH:mm:ss" or "HH:mm"), or a whole date and time; local. */
    public static Date parseTime(String text) {
        if (text == null) return null;
        String t = text.trim();
        // Time-only patterns are tried first, in the default zone; a bare time such as "11:05"
        // gets the date 1970-01-01.
        for (String pattern : TIME_PATTERNS) {
            Date d = parseExactly(t, pattern, TimeZone.getDefault());
            if (d != null) return d;
        }
        return parseDate(t);
    }

    /**
     * A server date and time (the datasets' LastDateTime... values) in the one form the inbox's
     * resources carry too, "yyyy-MM-dd HH:mm:ss", so the two compare as text. Text that cannot be
     * read is kept as it is.
     */
    public static String parseDateTime(String text) {
        Date d = parse(text, UTC);
        // For example, "2017-03-24T11:05:00Z" becomes "2017-03-24 11:05:00"; text carrying an
        // offset is converted to UTC first.
        return d == null ? text : format(d, WIRE_PATTERN, UTC);
    }

    /** A UTC timestamp for the server, "yyyy-MM-dd HH:mm:ss"; "" for none (the inbox rows show it). */
    public static String formatUtc(Date date) {
        return date == null ? "" : format(date, WIRE_PATTERN, UTC);
    }

    /** ISO 8601 in UTC, "yyyy-MM-dd'T'HH:mm:ss'Z'" (an attachment's DateAttached). */
    public static String toIsoString(Date date) {
        return date == null ? null : format(date, "yyyy-MM-dd'T'HH:mm:ss'Z'", UTC);
    }

    /** The date and time in the device's time zone, "yyyy-MM-dd'T'HH:mm:ss", for the survey page. */
    public static String toLocalString(Date date) {
        return date == null ? null : format(date, "yyyy-MM-dd'T'HH:mm:ss", TimeZone.getDefault());
    }

    /** Date and time as the inbox shows them, e.g. "Mar 24, 2017, 11:05 AM". */
    public static String formatInbox(Date date) {
        return date == null ? "" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }

    /** A date as the screens show it, e.g. "Mar 24, 2017". */
    public static String formatDate(Date date) {
        return date == null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    /** A time of day as the screens show it, e.g. "11:05 AM". */
    public static String formatTime(Date date) {
        return date == null ? "" : DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
    }

    private static String format(Date date, String pattern, TimeZone zone) {
        // Locale.US keeps ASCII digits and English month names whatever the device's locale.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(zone);
        return format.format(date);
    }

    /** Reads the server's forms (see the class comment); zone applies when the text names none. */
    private static Date parse(String text, TimeZone zone) {
        if (text == null) return null;
        // Replacing T with a space lets the ISO separator match the space that the regex and
        // PATTERNS use.
        Matcher m = SERVER_FORM.matcher(text.trim().replace('T', ' '));
        if (!m.matches()) return null;
        String named = m.group(2);
        if ("Z".equals(named)) {
            zone = UTC;
        } else if (named != null) {
            // Builds a zone ID that TimeZone understands from the sign and hours (the first three
            // characters) and the minutes (the last two): both "+0200" and "+02:00" become
            // "GMT+02:00".
            zone = TimeZone.getTimeZone("GMT" + named.substring(0, 3) + ":" + named.substring(named.length() - 2));
        }
        for (String pattern : PATTERNS) {
            // Group 1 alone is parsed, so fractions of a second and the zone text never reach the
            // patterns.
            Date d = parseExactly(m.group(1), pattern, zone);
            if (d != null) return d;
        }
        return null;
    }

    private static Date parseExactly(String text, String pattern, TimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(zone);
        // Non-lenient, so "2017-02-30" is rejected instead of being rolled over to March 2.
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date d = format.parse(text, position);
        // Requiring the index to reach the end rejects trailing text that parse(String,
        // ParsePosition) would otherwise ignore.
        return d != null && position.getIndex() == text.length() ? d : null;
    }
}
