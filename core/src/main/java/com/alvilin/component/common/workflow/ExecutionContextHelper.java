package com.alvilin.component.common.workflow;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The execution contexts that the tasks' services keep between runs, by task id; the task services put and
 * read them here.
 */
public final class ExecutionContextHelper {
    /**
     * Concurrent map, so task services on different threads can put, read and remove at once. Null
     * keys and values are rejected.
     */
    public static final Map<BigDecimal, Object> EXECUTION_CONTEXTS = new ConcurrentHashMap<BigDecimal, Object>();

    private ExecutionContextHelper() {
    }

    /**
     * Removing a task id that isn't there does nothing.
     */
    public static void cleanExecutionContext(BigDecimal taskId) {
        EXECUTION_CONTEXTS.remove(taskId);
    }
}
