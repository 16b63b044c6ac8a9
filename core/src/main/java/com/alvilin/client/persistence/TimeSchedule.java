package com.alvilin.client.persistence;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * A schedule of working hours: the working days of the week (Calendar.DAY_OF_WEEK values) and, on each of
 * them, the working time from startMinute to endMinute (minutes of the day; 0 to 1440 is the whole day).
 * A null holiday schedule has no holidays; a null time zone is the calendar's own.
 */
public class TimeSchedule implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Set<Integer> workDays = new HashSet<Integer>();
    private final int startMinute;
    private final int endMinute;

    public TimeSchedule(int[] workDays, int startMinute, int endMinute) {
        for (int day : workDays) {
            this.workDays.add(day);
        }
        // Checked after copying, so repeated days count once; an empty array or a start not before
        // the end throws.
        if (this.workDays.isEmpty() || startMinute >= endMinute) {
            throw new IllegalArgumentException("A time schedule needs a working day and working hours");
        }
        this.startMinute = startMinute;
        this.endMinute = endMinute;
    }

    public int getWorkDaysPerWeek() {
        return workDays.size();
    }

    public boolean isWorkDay(Calendar day, HolidaySchedule holidays) {
        return workDays.contains(day.get(Calendar.DAY_OF_WEEK)) && (holidays == null || !holidays.isHoliday(day));
    }

    /**
     * The time that is the given working time after the start.
     */
    public Calendar addWorkingTime(Calendar start, long millis, HolidaySchedule holidays, TimeZone zone) {
        // Works on a copy in the zone, so the caller's calendar is left as it was.
        Calendar at = inZone(start, zone);
        while (true) {
            long end = minuteOfDay(at, endMinute);
            // Skips a holiday, a day off, or a day whose working hours are already over.
            if (isWorkDay(at, holidays) && at.getTimeInMillis() < end) {
                // A start before working hours counts from the start of the working hours.
                long from = Math.max(at.getTimeInMillis(), minuteOfDay(at, startMinute));
                // With hours 540 to 1020 (9:00 to 17:00), two hours from 16:00 use one hour today
                // and end at 10:00 on the next working day.
                if (from + millis <= end) {
                    at.setTimeInMillis(from + millis);
                    return at;
                }
                millis -= end - from;
            }
            // Hour 24 rolls a lenient Calendar over to midnight of the next day.
            at.setTimeInMillis(minuteOfDay(at, 1440));
        }
    }

    /**
     * The working time, in milliseconds, between two times.
     */
    public long getWorkingTime(Calendar from, Calendar to, HolidaySchedule holidays, TimeZone zone) {
        long total = 0;
        Calendar at = inZone(from, zone);
        // A to that is not after from gives 0.
        while (at.getTimeInMillis() < to.getTimeInMillis()) {
            if (isWorkDay(at, holidays)) {
                long start = Math.max(at.getTimeInMillis(), minuteOfDay(at, startMinute));
                // A day where the start is already past the working hours adds nothing rather than
                // a negative amount.
                total += Math.max(0, Math.min(to.getTimeInMillis(), minuteOfDay(at, endMinute)) - start);
            }
            at.setTimeInMillis(minuteOfDay(at, 1440));
        }
        return total;
    }

    /**
     * The same time of day the given number of working days later.
     */
    public Calendar addWorkDays(Calendar start, int days, HolidaySchedule holidays) {
        // Ignores the working hours and the time zone; the starting day itself is never counted.
        Calendar at = (Calendar) start.clone();
        // A days value of zero or less returns an unchanged copy of start.
        while (days > 0) {
            at.add(Calendar.DAY_OF_MONTH, 1);
            if (isWorkDay(at, holidays)) {
                days--;
            }
        }
        return at;
    }

    private static Calendar inZone(Calendar time, TimeZone zone) {
        // setTimeZone keeps the same instant and changes only how fields read.
        Calendar at = (Calendar) time.clone();
        if (zone != null) {
            at.setTimeZone(zone);
        }
        return at;
    }

    private static long minuteOfDay(Calendar day, int minute) {
        Calendar at = (Calendar) day.clone();
        // A minute of 1440 sets hour 24, which rolls over to midnight of the next day.
        at.set(Calendar.HOUR_OF_DAY, minute / 60);
        at.set(Calendar.MINUTE, minute % 60);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        return at.getTimeInMillis();
    }
}
