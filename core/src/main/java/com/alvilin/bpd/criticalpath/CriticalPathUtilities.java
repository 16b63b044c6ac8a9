/*
 * Measures the working time between a base date and a due date under a time schedule and a holiday
 * schedule. The result is an amount with a unit code.
 */
package com.alvilin.bpd.criticalpath;

import com.alvilin.client.persistence.HolidaySchedule;
import com.alvilin.client.persistence.TimeSchedule;

import java.util.Calendar;
import java.util.TimeZone;

public final class CriticalPathUtilities {
    private CriticalPathUtilities() {
    }

    /**
     * The time left from the base date to the specific date: whole working days ("ald") when both are at the
     * same time of day, otherwise hours of working time, rounded up ("alh").
     */
    public static AmountLeftData calculateAmountLeft(TimeSchedule timeSchedule, String timezone,
            HolidaySchedule holidaySchedule, Calendar specificDate, Calendar baseDate) {
        // Without a zone name the base date's own zone is used. Both calendars are cloned before
        // their zones are changed, so the callers' objects stay untouched.
        TimeZone zone = timezone == null ? baseDate.getTimeZone() : TimeZone.getTimeZone(timezone);
        Calendar day = (Calendar) baseDate.clone();
        day.setTimeZone(zone);
        Calendar due = (Calendar) specificDate.clone();
        due.setTimeZone(zone);
        // Days are counted only for a later due date at the same hour and minute. For example,
        // base Mon 09:00 and due Thu 09:00 steps to Tue, Wed and Thu and gives 3 if all are work
        // days.
        if (due.after(day) && due.get(Calendar.HOUR_OF_DAY) == day.get(Calendar.HOUR_OF_DAY)
                && due.get(Calendar.MINUTE) == day.get(Calendar.MINUTE)) {
            int days = 0;
            while (day.before(due)) {
                day.add(Calendar.DAY_OF_MONTH, 1);
                if (timeSchedule.isWorkDay(day, holidaySchedule)) {
                    days++;
                }
            }
            return new AmountLeftData(days, "ald");
        }
        // Dividing by 60000 gives whole minutes, and (minutes + 59) / 60 rounds up to hours: 61
        // minutes gives 2, 60 gives 1 and 0 gives 0.
        long minutes = timeSchedule.getWorkingTime(baseDate, specificDate, holidaySchedule, zone) / 60000;
        return new AmountLeftData((int) ((minutes + 59) / 60), "alh");
    }

    public static class AmountLeftData {
        public final int amountLeft;
        public final String amountType;

        AmountLeftData(int amountLeft, String amountType) {
            this.amountLeft = amountLeft;
            this.amountType = amountType;
        }
    }
}
