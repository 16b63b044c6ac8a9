/*
 * Bundles the working hours, holidays and time zone id of an activity calendar into one immutable,
 * serializable value. The constructor accepts nulls, and each getter returns the same reference it
 * was given.
 */
package com.alvilin.server.taskservices;

import com.alvilin.client.persistence.HolidaySchedule;
import com.alvilin.client.persistence.TimeSchedule;

import java.io.Serializable;

/**
 * The calendar of an activity: its working hours, its holidays and its time zone id.
 */
public class CalendarSpecification implements Serializable {
    private static final long serialVersionUID = 1L;

    private final TimeSchedule timeSchedule;
    private final HolidaySchedule holidaySchedule;
    /**
     * The zone is kept as a string id rather than a TimeZone, so nothing here checks that it names
     * a real zone.
     */
    private final String timeZone;

    public CalendarSpecification(TimeSchedule timeSchedule, HolidaySchedule holidaySchedule, String timeZone) {
        this.timeSchedule = timeSchedule;
        this.holidaySchedule = holidaySchedule;
        this.timeZone = timeZone;
    }

    public TimeSchedule getTimeSchedule() {
        return timeSchedule;
    }

    public HolidaySchedule getHolidaySchedule() {
        return holidaySchedule;
    }

    public String getTimeZone() {
        return timeZone;
    }
}
