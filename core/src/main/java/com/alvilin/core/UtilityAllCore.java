/*
 * Calendar helpers: the current calendar in the default zone, and a null-tolerant conversion to a
 * SQL timestamp at the same instant.
 */
package com.alvilin.core;

import java.sql.Timestamp;
import java.util.Calendar;

public final class UtilityAllCore {
    private UtilityAllCore() {
    }

    public static Calendar getCurrentCalendar() {
        return Calendar.getInstance();
    }

    public static Timestamp toTimestamp(Calendar calendar) {
        return calendar == null ? null : new Timestamp(calendar.getTimeInMillis());
    }
}
