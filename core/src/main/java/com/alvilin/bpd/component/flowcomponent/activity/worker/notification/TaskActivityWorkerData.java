package com.alvilin.bpd.component.flowcomponent.activity.worker.notification;

import com.alvilin.bpd.component.flowcomponent.common.worker.BPDFlowComponentWorkerData;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Map;

/**
 * What the host hands to the waiting node's doWork when a task completes: the task, when it started and
 * completed, the user who completed it, its output parameters by name, whether the instance is resumed, and
 * the exception data or error (code, data type, data) the task's service reported, null for none.
 */
public class TaskActivityWorkerData implements BPDFlowComponentWorkerData {
    private static final long serialVersionUID = 1L;

    private final BigDecimal taskId;
    private final Timestamp startTime;
    private final Timestamp completionTime;
    private final BigDecimal userId;
    private final Map<String, Object> outputParameters;
    private final boolean resumed;
    private final String exceptionData;
    private final String errorCode;
    private final String errorDataType;
    private final Object errorData;

    public TaskActivityWorkerData(BigDecimal taskId, Timestamp startTime, Timestamp completionTime, BigDecimal userId,
            Map<String, Object> outputParameters, boolean resumed, String exceptionData, String errorCode,
            String errorDataType, Object errorData) {
        this.taskId = taskId;
        this.startTime = startTime;
        this.completionTime = completionTime;
        this.userId = userId;
        // The map is stored as passed, not copied, so the caller's later changes show through
        // getOutputParameters.
        this.outputParameters = outputParameters;
        this.resumed = resumed;
        this.exceptionData = exceptionData;
        this.errorCode = errorCode;
        this.errorDataType = errorDataType;
        this.errorData = errorData;
    }

    public BigDecimal getTaskId() {
        return taskId;
    }

    public Timestamp getStartTime() {
        return startTime;
    }

    public Timestamp getCompletionTime() {
        return completionTime;
    }

    public BigDecimal getUserId() {
        return userId;
    }

    public Map<String, Object> getOutputParameters() {
        return outputParameters;
    }

    public boolean isResumed() {
        return resumed;
    }

    /**
     * Presence means non-null only; an empty string still counts as present.
     */
    public boolean isExceptionDataPresent() {
        return exceptionData != null;
    }

    public String getExceptionData() {
        return exceptionData;
    }

    /**
     * Error information counts as present by its code alone. The data type and data may still be
     * null.
     */
    public boolean isErrorInformationPresent() {
        return errorCode != null;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorDataTypeAsString() {
        return errorDataType;
    }

    public Object getErrorData() {
        return errorData;
    }
}
