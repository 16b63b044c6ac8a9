package com.alvilin.server.monitor.notification;

import com.alvilin.client.persistence.Task;
import com.alvilin.logger.WLELoggerConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands task events to the task's listeners, which are outside: each is recorded as an INFO log line.
 */
public final class NotificationHelper {
    private static Logger logger = Logger.getLogger(WLELoggerConstants.WLE_LOGGER, "WLEPIIMessages");

    private NotificationHelper() {
    }

    public static void fireTaskResourceAssigned(Task task, boolean isSystemTask) {
        // The group id is shown only when the task has no user id. If both are null, the line ends
        // in "null".
        logger.logp(Level.INFO, NotificationHelper.class.getName(), "fireTaskResourceAssigned", "Task " + task.getId()
                + (isSystemTask ? " (system task)" : "") + " assigned to "
                + (task.getUserId() != null ? task.getUserId() : task.getGroupId()));
    }
}
