package com.mivorio.dev485702.app442561;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the feed store keeps them (UTC, "2024-03-01 08:30:00.000": later dates sort after
 * earlier ones as text) and as feeds write them (RSS's RFC 822, Atom's RFC 3339).
 */
public final class DateFormatter {
    private static final String STORED = "yyyy-MM-dd HH:mm:ss.SSS";
    /**
     * Patterns are tried in this order and the first that parses wins. The stored form comes first
     * because stored dates are read most often.
     */
    private static final String[] READ = {
        STORED, "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss zzz", "d MMM yyyy HH:mm:ss Z",
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
    };

    private DateFormatter() {
    }

    /** Now, in the stored form. */
    public static String getCurrentDateString() {
        return getDateString(new Date());
    }

    /** The date in the stored form. */
    public static String getDateString(Date date) {
        return format(STORED).format(date);
    }

    /** A date in the stored form or as a feed writes it; null when it is neither. */
    public static Date parseDate(String text) {
        for (String pattern : READ) {
            try {
                // Null text throws NullPointerException. Because parsing is strict, an
                // out-of-range field such as month 13 fails here and the next pattern is tried.
                return format(pattern).parse(text.trim());
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }

    /** How long before now the date was, as people say it ("5 minutes ago", "yesterday"). */
    public static String formatRelative(Date date, Date now) {
        // The smallest unit is the minute, so spans under a minute are never given in seconds.
        return DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    private static SimpleDateFormat format(String pattern) {
        // A new instance is made per call because SimpleDateFormat keeps parse state and is not
        // thread-safe. Locale.US makes English day and month names parse on any device language.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // Stored strings carry no zone, so they are written and read in UTC. The feed patterns
        // read their own zone from the text.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }
}
