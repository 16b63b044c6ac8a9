package com.alvilin.bpd.runtime.engine.quartz;

import java.math.BigDecimal;

/**
 * The exec class of the scheduled task that runs a system-lane activity's task.
 */
public class ExecuteSystemLaneActivityTask {
    /**
     * The arguments of the scheduled task, stored as "taskId,userId".
     */
    public static class Arguments {
        private final BigDecimal taskId;
        private final BigDecimal userId;

        public Arguments(BigDecimal taskId, BigDecimal userId) {
            this.taskId = taskId;
            this.userId = userId;
        }

        @Override
        public String toString() {
            // Task 5 and user 9 give "5,9"; toPlainString keeps exponent form out. Both ids must
            // be non-null.
            return taskId.toPlainString() + "," + userId.toPlainString();
        }
    }
}
