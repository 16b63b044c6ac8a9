/*
 * Static wrappers that find, save and remove tasks through the TaskFactory singleton. Raw
 * BigDecimal ids are turned into typed task ids where needed.
 */
package com.alvilin.server.core;

import com.alvilin.client.persistence.Task;
import com.alvilin.client.persistence.TaskFactory;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.core.TeamWorksException;

import java.math.BigDecimal;

public final class TaskUtil {
    private TaskUtil() {
    }

    public static Task getTask(ID<POType.Task> taskId) throws TeamWorksException {
        return TaskFactory.getInstance().findByPrimaryKey(taskId);
    }

    /**
     * Stores the task; a new task gets its id.
     */
    public static void saveTask(Task task) {
        TaskFactory.getInstance().save(task);
    }

    public static void removeTask(BigDecimal taskId) {
        // The raw number is wrapped as a task-typed ID before the factory call, whereas getTask
        // expects the typed ID already.
        TaskFactory.getInstance().remove(ID.get(POType.Task, taskId));
    }
}
