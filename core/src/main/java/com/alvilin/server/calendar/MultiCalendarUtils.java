/*
 * Works out working time, and the schedule, holidays and time zone of a task activity. The three
 * getters read the server's WorkSchedule from TWConfiguration. They turn the working-days list
 * into Calendar day numbers and the start and end of the day into minutes after midnight.
 * calculateDuration measures time against a CalendarSpecification's schedule, holidays and zone.
 */
package com.alvilin.server.calendar;

import com.alvilin.bpd.component.flowcomponent.activity.model.taskactivity.BPDTaskActivity;
import com.alvilin.bpd.component.flowcomponent.common.worker.BPDFlowComponentWorkerContext;
import com.alvilin.client.persistence.HolidaySchedule;
import com.alvilin.client.persistence.TimeSchedule;
import com.alvilin.core.TeamWorksException;
import com.alvilin.core.config.TWConfiguration;
import com.alvilin.server.taskservices.CalendarSpecification;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

/**
 * The calendars of activities; a task activity has the server's work schedule.
 */
public final class MultiCalendarUtils {
    /**
     * The index plus Calendar.SUNDAY gives the Calendar day constant: "MON" is index 1, so it
     * becomes 2, which is Calendar.MONDAY.
     */
    private static final List<String> DAYS = Arrays.asList("SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT");

    private MultiCalendarUtils() {
    }

    /**
     * The working time, in milliseconds, from start to end; the clock time without a calendar.
     */
    public static long calculateDuration(CalendarSpecification spec, Calendar start, Calendar end) {
        if (spec == null) {
            return end.getTimeInMillis() - start.getTimeInMillis();
        }
        // A spec without a time zone passes null to getWorkingTime.
        return spec.getTimeSchedule().getWorkingTime(start, end, spec.getHolidaySchedule(),
                spec.getTimeZone() == null ? null : TimeZone.getTimeZone(spec.getTimeZone()));
    }

    public static TimeSchedule getTimeScheduleFromBPDTaskActivity(BPDFlowComponentWorkerContext context,
            BPDTaskActivity taskActivity) throws TeamWorksException {
        TWConfiguration.WorkSchedule schedule = TWConfiguration.getInstance().getServer().getWorkSchedule();
        // Splits on commas with any spaces around them. Names must be upper-case three-letter
        // abbreviations, because indexOf matches exactly.
        String[] names = schedule.getWorkingDays().split("\\s*,\\s*");
        int[] days = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            days[i] = DAYS.indexOf(names[i]) + Calendar.SUNDAY;
            // An unknown name gives indexOf -1, which becomes 0; that is below SUNDAY, so it
            // fails.
            if (days[i] < Calendar.SUNDAY) {
                throw new TeamWorksException("Unknown working day " + names[i] + " in the server's work schedule");
            }
        }
        return new TimeSchedule(days, minutes(schedule.getStartOfDay()), minutes(schedule.getEndOfDay()));
    }

    public static HolidaySchedule getHolidayScheduleFromBPDTaskActivity(BPDFlowComponentWorkerContext context,
            BPDTaskActivity taskActivity) {
        String holidays = TWConfiguration.getInstance().getServer().getWorkSchedule().getHolidays();
        // An empty holiday list means no holiday schedule (null). Otherwise the names are split
        // like the working days, and the set merges duplicates.
        return holidays.length() == 0 ? null
                : new HolidaySchedule(new HashSet<String>(Arrays.asList(holidays.split("\\s*,\\s*"))));
    }

    public static String getTimezoneFromBPDTaskActivity(BPDFlowComponentWorkerContext context,
            BPDTaskActivity taskActivity) {
        return TWConfiguration.getInstance().getServer().getWorkSchedule().getTimeZone();
    }

    private static int minutes(String time) {
        // Takes the first two characters as hours and everything from the fourth character on as
        // minutes: "08:30" gives 8*60+30 = 510.
        return Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3));
    }
}
