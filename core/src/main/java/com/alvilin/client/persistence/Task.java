package com.alvilin.client.persistence;

import com.alvilin.bpd.runtime.engine.BPDTokenSnapshot;
import com.alvilin.client.persistence.common.BasedReference;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;
import com.alvilin.component.common.workflow.ExecutionContextHelper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * A task sent to a user or a group. The status is "11" (new/received) until it is closed ("32").
 */
public class Task implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String STATUS_NEW = "11";
    public static final String STATUS_CLOSED = "32";

    private ID<POType.Task> id;
    /**
     * Every task starts new.
     */
    private String status = STATUS_NEW;
    private ID<POType.User> statusChangedBy;
    private Date statusChangedOn;
    /**
     * The user, subject, narrative, priority, due date, instance and activity are fixed when the
     * task is made.
     */
    private final ID<POType.User> userId;
    private ID<POType.UserGroup> groupId;
    private int groupIdType;
    private Reference<POType.Participant> expertParticipantRef;
    private final String subject;
    private final String narrative;
    private final ID<POType.Priority> priorityId;
    private final Calendar dueDate;
    private final BigDecimal bpdInstanceId;
    private final String activityId;
    private BPDTokenSnapshot tokenSnapshot;
    private BasedReference<POType.TWProcess> serviceRef;
    private Map<?, ?> inputs;
    private BasedReference<POType.InfoPathForm> formRef;
    private BasedReference<POType.ExternalActivity> externalActivityRef;
    private Object header;

    /**
     * The activity id is the tree guid of the activity that creates the task.
     */
    public Task(ID<POType.User> userId, ID<POType.UserGroup> groupId, String subject, String narrative,
            ID<POType.Priority> priorityId, Calendar dueDate, BigDecimal bpdInstanceId, String activityId) {
        this.userId = userId;
        this.groupId = groupId;
        this.subject = subject;
        this.narrative = narrative;
        this.priorityId = priorityId;
        this.dueDate = dueDate;
        this.bpdInstanceId = bpdInstanceId;
        this.activityId = activityId;
    }

    public ID<POType.Task> getId() {
        return id;
    }

    /**
     * Package-private: TaskFactory sets the id when a task is first saved.
     */
    void setId(ID<POType.Task> id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status, ID<POType.User> changedBy) {
        // The changer and time are recorded on every call, even when the status stays the same.
        this.status = status;
        this.statusChangedBy = changedBy;
        // The time is taken from this machine's clock when the status is set.
        this.statusChangedOn = new Date();
    }

    public ID<POType.User> getUserId() {
        return userId;
    }

    /**
     * A negative group id names a role.
     */
    public void setGroupId(ID<POType.UserGroup> groupId) {
        this.groupId = groupId;
    }

    public void setGroupIdType(int groupIdType) {
        this.groupIdType = groupIdType;
    }

    public void setExpertParticipantRef(Reference<POType.Participant> expertParticipantRef) {
        this.expertParticipantRef = expertParticipantRef;
    }

    public ID<POType.UserGroup> getGroupId() {
        return groupId;
    }

    public String getSubject() {
        return subject;
    }

    public String getNarrative() {
        return narrative;
    }

    public ID<POType.Priority> getPriorityId() {
        return priorityId;
    }

    public Calendar getDueDate() {
        return dueDate;
    }

    /**
     * What the completion needs: the token, the service (or form or external activity) and the inputs, null when
     * they are stored as the task's execution context.
     */
    public void setCompletionData(BPDTokenSnapshot tokenSnapshot, BasedReference<POType.TWProcess> serviceRef,
            Map<?, ?> inputs, BasedReference<POType.InfoPathForm> formRef,
            BasedReference<POType.ExternalActivity> externalActivityRef) {
        // All five are replaced together; a null inputs map makes getInputs fall back to the
        // execution context.
        this.tokenSnapshot = tokenSnapshot;
        this.serviceRef = serviceRef;
        this.inputs = inputs;
        this.formRef = formRef;
        this.externalActivityRef = externalActivityRef;
    }

    public BPDTokenSnapshot getTokenSnapshot() {
        return tokenSnapshot;
    }

    /**
     * The inputs the task keeps, else its stored execution context.
     */
    public Object getInputs() {
        // Inputs kept on the task come first; only when they are null is the execution context
        // looked up by the task's id.
        return inputs != null ? inputs : ExecutionContextHelper.EXECUTION_CONTEXTS.get(ID.getBigDecimal(id));
    }

    /**
     * The header for the task's service: a SOAP header (OMElement) or SCAHeaderDetails; null for none.
     */
    public Object getHeader() {
        return header;
    }

    public void setHeader(Object header) {
        this.header = header;
    }
}
