package com.alvilin.bpd.component.flowcomponent.activity.model.taskactivity;

import com.alvilin.bpd.component.flowcomponent.activity.model.BPDActivityImplementation;
import com.alvilin.bpd.component.flowcomponent.common.model.BPDParameterMapping;
import com.alvilin.bpd.model.bpmn.BpmnException;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;

public interface BPDTaskActivity extends BPDActivityImplementation {
    /** Priority type 1 takes the priority's name from the priority expression. */
    Integer PRIORITY_TYPE_USE_PRIORITY = 0;
    /**
     * setDueDateType accepts only these three values.
     */
    Integer DUE_DATE_TYPE_USE_PRIORITY = 0;
    Integer DUE_DATE_TYPE_TIME_BASED = 1;
    Integer DUE_DATE_TYPE_CUSTOM = 2;
    Integer DUE_DATE_INCR_TYPE_MINUTES = 0;
    /**
     * The unit of getDueDateTime: time "2" with DAYS means due in two days, at getDueDateTimeTOD
     * when that is given.
     */
    Integer DUE_DATE_INCR_TYPE_HOURS = 1;
    Integer DUE_DATE_INCR_TYPE_DAYS = 2;
    /**
     * Defaults to 0 when sendToType is absent; ROUTING_POLICY pairs with getRoutingPolicy and
     * AD_HOC_USER_GROUP with the variable binding.
     */
    Integer SEND_TO_TYPE_LANE_PARTICIPANT = 0;
    Integer SEND_TO_TYPE_CURRENT_LANE_OWNER = 1;
    Integer SEND_TO_TYPE_ROUTING_POLICY = 2;
    Integer SEND_TO_TYPE_CUSTOM = 3;
    Integer SEND_TO_TYPE_AD_HOC_USER_GROUP = 4;
    /**
     * Used when the taskRouting attribute is absent.
     */
    Integer TASK_ROUTING_NONE = 0;
    Integer TASK_ROUTING_LOAD_BALANCE = 1;
    Integer TASK_ROUTING_ROUND_ROBIN = 2;

    /** The service, form or external activity that does the task; null for none. */
    @SuppressWarnings("rawtypes")
    Reference getAttachedActivityId();

    Integer getPriorityType();

    ID<POType.Priority> getPriority();

    String getPriorityExpression();

    String getSubject();

    String getNarrative();

    boolean getForceSend();

    boolean isNoTask();

    BPDParameterMapping[] getInputParameterMapping();

    BPDParameterMapping[] getOutputParameterMapping();

    boolean isCleanExecutionContext();

    Integer getDueDateType();

    void setDueDateType(Integer dueDateType) throws BpmnException;

    /** An expression giving the number of time units until the task is due. */
    String getDueDateTime();

    Integer getDueDateTimeResolution();

    /** "HH:mm", the time of day for a due date in days. */
    String getDueDateTimeTOD();

    String getDueDateCustom();

    Integer getSendToType();

    /**
     * Null when the task element has no routingPolicy child.
     */
    TaskRoutingPolicyImpl getRoutingPolicy();

    String getSendTo();

    String getSendToAdHocUserGroupVariableBinding();

    Integer getTaskRouting();

    /** The participant group of the experts of a user task. */
    Reference<POType.Participant> getAttachedParticipant();
}
