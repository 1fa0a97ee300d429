package com.ixlerel.dev5495.app636482;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates feeds give: RFC 822/1123 (with or without the day name, seconds or zone, two or
 * four year digits), ISO 8601 and a bare year. Dates without a zone are taken as UTC.
 */
public final class DateParser {

    /** Tried in turn; a pattern counts only when it takes the whole text. */
    private static final String[] PATTERNS = {
            "d MMM y HH:mm:ss Z", "d MMM y HH:mm:ss z", "d MMM y HH:mm Z", "d MMM y HH:mm z",
            "d MMM y HH:mm:ss", "d MMM y HH:mm", "d MMM y",
            "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ", "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd", "yyyy"
    };

    private DateParser() {
    }

    /** The date, or null when no format fits. */
    public static Date parse(final String text) {
        if (text == null) {
            return null;
        }
        final String normal = text.trim()
                .replaceFirst("^[A-Za-z]+,\\s*", "")           // RFC 822 day name
                .replaceFirst("(T\\d\\d:\\d\\d:\\d\\d)\\.\\d+", "$1") // ISO fraction of seconds
                .replaceFirst("(T[\\d:]+)Z$", "$1+0000")
                .replaceFirst("(T[\\d:]+[+-]\\d\\d):(\\d\\d)$", "$1$2");
        for (final String pattern : PATTERNS) {
            final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            final ParsePosition position = new ParsePosition(0);
            final Date date = format.parse(normal, position);
            if (date != null && position.getIndex() == normal.length()) {
                return date;
            }
        }
        return null;
    }
}
