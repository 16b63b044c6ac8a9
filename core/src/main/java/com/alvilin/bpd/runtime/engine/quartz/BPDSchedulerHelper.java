/*
 * Builds keyword strings and inserts one row per scheduled task into LSW_SCHEDULED_TASK through
 * the registry's JDBC template.
 */
package com.alvilin.bpd.runtime.engine.quartz;

import com.alvilin.core.Registry;
import com.alvilin.server.RegistryConstants;
import com.alvilin.server.scheduler.ScheduledTask;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

/**
 * Records scheduled tasks in the table LSW_SCHEDULED_TASK, where the host's scheduler run loop finds them.
 */
public final class BPDSchedulerHelper {
    private BPDSchedulerHelper() {
    }

    /**
     * Prefixes the guid, so "abc" gives "GUID:abc".
     */
    public static String getGuidKeyword(String guid) {
        return "GUID:" + guid;
    }

    public static String getBpdInstanceKeyword(BigDecimal instanceId) {
        // toPlainString keeps the id out of exponent form, so an id of 1E+3 becomes
        // "BPDInstance:1000".
        return "BPDInstance:" + instanceId.toPlainString();
    }

    /**
     * Records the task; the host runs only enabled tasks. The keywords are stored separated by spaces.
     */
    public static void scheduleTask(ScheduledTask task, boolean enabled) {
        SimpleJdbcTemplate jdbc = (SimpleJdbcTemplate) Registry.getInstance().getObject(RegistryConstants.JDBC_TEMPLATE);
        // Booleans are stored as "T" or "F", and the scheduled time becomes a Timestamp of the
        // same milliseconds. The blackout behavior is stored by its enum name, and keywords ["a",
        // "b"] become "a b". Each call inserts a new row.
        jdbc.update("INSERT INTO LSW_SCHEDULED_TASK (SCHEDULED_TIME, REPEAT_STRING, EXEC_CLASS_NAME, ARGUMENTS,"
                + " DESCRIPTION, BLACKOUT_CALENDAR_ID, BLACKOUT_BEHAVIOR, QUEUE_ID, IN_CLOSING_TRANSACTION, KEYWORDS,"
                + " ENABLED) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Timestamp(task.getScheduledTime().getTime()),
                task.getRepeatString(), task.getExecClassName(), task.getArguments(), task.getDescription(),
                task.getBlackoutCalendarId(), task.getBlackoutBehavior().name(), task.getQueueId(),
                task.isInClosingTransaction() ? "T" : "F", String.join(" ", task.getKeywords()), enabled ? "T" : "F");
    }
}
