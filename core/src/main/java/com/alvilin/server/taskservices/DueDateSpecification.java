package com.alvilin.server.taskservices;

import com.alvilin.client.persistence.HolidaySchedule;
import com.alvilin.client.persistence.TimeSchedule;

import java.io.Serializable;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The due date of a task. Kind 1: the given date. Kind 2: the given date (now when null) plus the amount in
 * the increment unit: "4" minutes and "3" hours of working time on the time schedule, "2" working days and
 * "1" weeks of working days, at the date's time of day.
 */
public class DueDateSpecification implements Serializable {
    private static final long serialVersionUID = 1L;

    private final TimeSchedule timeSchedule;
    private final String timeZone;
    private final HolidaySchedule holidaySchedule;
    private final int amount;
    private final String incrementUnits;
    private final Calendar date;
    private final int kind;

    public DueDateSpecification(TimeSchedule timeSchedule, String timeZone, HolidaySchedule holidaySchedule,
            int amount, String incrementUnits, Calendar date, int kind) {
        this.timeSchedule = timeSchedule;
        this.timeZone = timeZone;
        this.holidaySchedule = holidaySchedule;
        this.amount = amount;
        this.incrementUnits = incrementUnits;
        this.date = date;
        this.kind = kind;
    }

    public Calendar getSpecificDate() {
        if (kind == 1) {
            // Returns a copy, so callers can change it without touching the spec. No date gives
            // null.
            return date == null ? null : (Calendar) date.clone();
        }
        // Any kind other than 1 adds an amount. Without a date, the base is the time of this call.
        Calendar base = date != null ? date : Calendar.getInstance();
        // TimeZone.getTimeZone gives GMT for an unknown id.
        TimeZone zone = timeZone == null ? null : TimeZone.getTimeZone(timeZone);
        if ("4".equals(incrementUnits)) {
            // Minutes become milliseconds in long arithmetic, so 90 gives 5400000 ms.
            return timeSchedule.addWorkingTime(base, amount * 60000L, holidaySchedule, zone);
        } else if ("3".equals(incrementUnits)) {
            return timeSchedule.addWorkingTime(base, amount * 3600000L, holidaySchedule, zone);
        } else if ("2".equals(incrementUnits)) {
            return timeSchedule.addWorkDays(base, amount, holidaySchedule);
        } else if ("1".equals(incrementUnits)) {
            // Weeks become working days, so 2 weeks at 5 days a week is 10 working days. Day units
            // take no time zone.
            return timeSchedule.addWorkDays(base, amount * timeSchedule.getWorkDaysPerWeek(), holidaySchedule);
        }
        // Any other unit fails, for every kind except 1.
        throw new IllegalStateException("Unknown due date kind " + kind + " or increment unit " + incrementUnits);
    }
}
