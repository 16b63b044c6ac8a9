/*
 * Keeps tasks in a concurrent map by id and gives a task an id from a shared counter the first
 * time it is saved.
 */
package com.alvilin.client.persistence;

import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.core.TeamWorksException;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps the tasks; a task saved for the first time gets the next task id.
 */
public class TaskFactory {
    private static final TaskFactory instance = new TaskFactory();

    private final Map<ID<POType.Task>, Task> tasks = new ConcurrentHashMap<ID<POType.Task>, Task>();
    /**
     * Starts at zero, so the first id given out is 1; ids freed by remove are never reused.
     */
    private final AtomicLong lastId = new AtomicLong();

    public static TaskFactory getInstance() {
        return instance;
    }

    /**
     * Strict lookup: an unknown id throws rather than returning null.
     */
    public Task findByPrimaryKey(ID<POType.Task> id) throws TeamWorksException {
        Task task = tasks.get(id);
        if (task == null) {
            throw new TeamWorksException("Task " + id + " not found");
        }
        return task;
    }

    public void save(Task task) {
        // A task that already has an id keeps it, and saving it again replaces the stored task.
        if (task.getId() == null) {
            // incrementAndGet gives each concurrent caller a distinct number.
            task.setId(ID.get(POType.Task, BigDecimal.valueOf(lastId.incrementAndGet())));
        }
        tasks.put(task.getId(), task);
    }

    public void remove(ID<POType.Task> id) {
        // Removing an unknown id does nothing.
        tasks.remove(id);
    }

    public int countOpenTasks(ID<POType.User> userId) {
        int count = 0;
        for (Task task : tasks.values()) {
            // Any status other than "32" counts as open. A null userId argument throws, while a
            // task whose user is null simply does not match.
            if (userId.equals(task.getUserId()) && !Task.STATUS_CLOSED.equals(task.getStatus())) {
                count++;
            }
        }
        return count;
    }
}
