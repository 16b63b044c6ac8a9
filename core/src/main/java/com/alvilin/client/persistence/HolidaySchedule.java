package com.alvilin.client.persistence;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * A list of holidays, each a date "yyyy-MM-dd".
 */
public class HolidaySchedule implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Set<String> dates;

    public HolidaySchedule(Set<String> dates) {
        // Copied, so later changes to the caller's set do not affect the schedule.
        this.dates = new HashSet<String>(dates);
    }

    /**
     * Whether the calendar's day, in its own time zone, is a holiday.
     */
    public boolean isHoliday(Calendar day) {
        // Calendar.MONTH counts from 0, so January's 0 + 1 gives "01". The format pads to match
        // "yyyy-MM-dd" exactly.
        return dates.contains(String.format("%04d-%02d-%02d", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1,
                day.get(Calendar.DAY_OF_MONTH)));
    }
}
