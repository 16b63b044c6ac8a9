package com.alvilin.core.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Date formats by pattern and time zone; a new one per call, as a DateFormat is not thread-safe.
 */
public final class DateFormatRegistry {
    private static final DateFormatRegistry instance = new DateFormatRegistry();

    private DateFormatRegistry() {
    }

    public static DateFormatRegistry getInstance() {
        return instance;
    }

    public DateFormat getDateFormat(String pattern, String timeZoneId) {
        // A new instance on every call, so callers do not share a format across threads.
        DateFormat format = new SimpleDateFormat(pattern);
        // TimeZone.getTimeZone gives GMT for an id it does not know.
        format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return format;
    }
}
