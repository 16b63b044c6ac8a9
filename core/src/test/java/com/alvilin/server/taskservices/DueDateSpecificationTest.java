/*
 * Checks that DueDateSpecification adds an amount to a start time by counting only the working
 * hours of a Monday-to-Friday, 9:00 to 17:00 schedule in UTC and by skipping a holiday.
 */
package com.alvilin.server.taskservices;

import static org.junit.Assert.assertEquals;

import com.alvilin.client.persistence.HolidaySchedule;
import com.alvilin.client.persistence.TimeSchedule;

import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

import org.junit.Test;

public class DueDateSpecificationTest {
    // Monday to Friday, 9:00 to 17:00; Monday 5 January 2026 is a holiday.
    private final TimeSchedule hours = new TimeSchedule(new int[] { 2, 3, 4, 5, 6 }, 9 * 60, 17 * 60);
    private final HolidaySchedule holidays = new HolidaySchedule(Collections.singleton("2026-01-05"));

    /**
     * clear() zeroes the seconds and milliseconds, so expected and computed millis can match
     * exactly.
     */
    private static Calendar utc(int day, int hour, int minute) {
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        date.clear();
        date.set(2026, Calendar.JANUARY, day, hour, minute);
        return date;
    }

    private long due(int amount, String unit, Calendar date) {
        return new DueDateSpecification(hours, "UTC", holidays, amount, unit, date, 2).getSpecificDate().getTimeInMillis();
    }

    @Test
    public void incrementsCountWorkingTimeAndWorkingDays() {
        Calendar fridayLate = utc(2, 16, 30);
        // From Friday 16:30, 45 ends at Tuesday 9:15: 30 before Friday's 17:00 close plus 15 after
        // Tuesday's 9:00 open, with the weekend and the Monday holiday skipped.
        assertEquals(utc(6, 9, 15).getTimeInMillis(), due(45, "4", fridayLate));
        assertEquals(utc(6, 11, 30).getTimeInMillis(), due(3, "3", fridayLate));
        // From Friday 10:00, two working days skip the weekend and the Monday holiday and land on
        // Wednesday 10:00.
        assertEquals(utc(7, 10, 0).getTimeInMillis(), due(2, "2", utc(2, 10, 0)));
    }
}
