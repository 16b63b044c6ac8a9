/*
 * Tests that calculateDuration counts only working time under the server's time and holiday
 * schedules, which come from passing nulls to the BPD activity lookups, and counts every hour when
 * no calendar is given.
 */
package com.alvilin.server.calendar;

import static org.junit.Assert.assertEquals;

import com.alvilin.server.taskservices.CalendarSpecification;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class MultiCalendarUtilsTest {
    @Test
    public void aDurationCountsTheServersWorkingTimeOnly() throws Exception {
        Calendar friday = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        friday.clear();
        // The calendar is cleared first, so seconds and milliseconds are zero. The start is Friday
        // 16:00 UTC.
        friday.set(2026, Calendar.JANUARY, 2, 16, 0);
        Calendar monday = (Calendar) friday.clone();
        // 66 hours later is Monday 10:00, across a weekend.
        monday.add(Calendar.HOUR, 66);
        CalendarSpecification server = new CalendarSpecification(MultiCalendarUtils.getTimeScheduleFromBPDTaskActivity(
                null, null), MultiCalendarUtils.getHolidayScheduleFromBPDTaskActivity(null, null), "UTC");
        // Under the server calendar only 2 of the 66 hours count as working time.
        assertEquals(2 * 3600000L, MultiCalendarUtils.calculateDuration(server, friday, monday));
        // With no calendar specification the whole 66 hours are counted.
        assertEquals(66 * 3600000L, MultiCalendarUtils.calculateDuration(null, friday, monday));
    }
}
