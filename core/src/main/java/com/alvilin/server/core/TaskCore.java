package com.alvilin.server.core;

import com.alvilin.client.persistence.Task;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.logger.WLELoggerConstants;

import java.math.BigDecimal;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class TaskCore {
    /**
     * Messages are logged through the resource bundle WLEPIIMessages.
     */
    private static Logger logger = Logger.getLogger(WLELoggerConstants.WLE_LOGGER, "WLEPIIMessages");

    /**
     * The group type of a task routed from a role to one of its users: the group id (negative) is the role
     * the task came from, not a group the task is sent to (type 0).
     */
    public static final int TASK_NO_ROLE_TYPE_ID = 1;

    private TaskCore() {
    }

    /**
     * Events are fired by default.
     */
    public static void changeTaskStatus(String status, Task task, BigDecimal userId) {
        changeTaskStatus(status, task, userId, true);
    }

    /**
     * Sets the status as changed by the user now; with fireEvents the change is handed to the task listeners
     * (a log record).
     */
    public static void changeTaskStatus(String status, Task task, BigDecimal userId, boolean fireEvents) {
        // The raw user id is wrapped as a user ID. The status is set before any event is logged.
        task.setStatus(status, ID.get(POType.User, userId));
        if (fireEvents) {
            logger.logp(Level.INFO, TaskCore.class.getName(), "changeTaskStatus",
                    "Task " + task.getId() + " status " + status + " by user " + userId);
        }
    }
}
