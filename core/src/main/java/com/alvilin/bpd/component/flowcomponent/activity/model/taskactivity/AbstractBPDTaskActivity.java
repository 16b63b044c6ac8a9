/*
 * Reads the attributes that every task kind shares from one XML element, once in the constructor,
 * applying a default for each missing integer. Subclasses call this constructor first and then
 * narrow getAttachedActivityId to their own reference type. Only the due date type can change
 * after construction, and setDueDateType restricts it to the three known values. The routing
 * policy is built only when a "routingPolicy" child exists.
 */
package com.alvilin.bpd.component.flowcomponent.activity.model.taskactivity;

import com.alvilin.bpd.component.flowcomponent.common.model.BPDParameterMapping;
import com.alvilin.bpd.model.bpmn.BpmnException;
import com.alvilin.bpd.model.impl.BPDXml;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;

import org.jdom.Element;

/**
 * What all kinds of task share; the kinds differ in what their attached activity is.
 */
public abstract class AbstractBPDTaskActivity implements BPDTaskActivity {
    /**
     * Held untyped; subclasses cast it to the reference type of their kind of attached activity.
     */
    private final Reference<?> attachedActivityId;
    private final Reference<POType.Participant> attachedParticipant;
    private final Integer priorityType;
    private final ID<POType.Priority> priority;
    private final String priorityExpression;
    private final String subject;
    private final String narrative;
    private final boolean forceSend;
    private final boolean noTask;
    private final boolean cleanExecutionContext;
    private final BPDParameterMapping[] inputParameterMapping;
    private final BPDParameterMapping[] outputParameterMapping;
    /**
     * The one field that is not final, because setDueDateType can replace it.
     */
    private Integer dueDateType;
    private final String dueDateTime;
    private final Integer dueDateTimeResolution;
    private final String dueDateTimeTOD;
    private final String dueDateCustom;
    private final Integer sendToType;
    private final String sendTo;
    private final String sendToAdHocUserGroup;
    private final Integer taskRouting;
    private final TaskRoutingPolicyImpl routingPolicy;

    protected AbstractBPDTaskActivity(Element task) {
        attachedActivityId = BPDXml.ref(task, "attached");
        attachedParticipant = POType.Participant.cast(BPDXml.ref(task, "participant"));
        priorityType = BPDXml.integer(task, "priorityType", PRIORITY_TYPE_USE_PRIORITY);
        String priorityId = task.getAttributeValue("priority");
        // A missing attribute leaves the priority null; otherwise the external id string is parsed
        // and typed as a priority id.
        priority = priorityId == null ? null : POType.Priority.cast(ID.fromExternalString(priorityId));
        priorityExpression = task.getAttributeValue("priorityExpression");
        subject = task.getAttributeValue("subject");
        narrative = task.getAttributeValue("narrative");
        forceSend = BPDXml.bool(task, "forceSend");
        noTask = BPDXml.bool(task, "noTask");
        cleanExecutionContext = BPDXml.bool(task, "cleanExecutionContext");
        inputParameterMapping = BPDXml.mappings(task, "input");
        outputParameterMapping = BPDXml.mappings(task, "output");
        // Defaults below: due date from priority (0), dueDateTime "1", resolution in hours (1). A
        // task with none of these attributes therefore carries "1" hour even though its type is
        // priority-based.
        dueDateType = BPDXml.integer(task, "dueDateType", DUE_DATE_TYPE_USE_PRIORITY);
        dueDateTime = task.getAttributeValue("dueDateTime", "1");
        dueDateTimeResolution = BPDXml.integer(task, "dueDateTimeResolution", DUE_DATE_INCR_TYPE_HOURS);
        dueDateTimeTOD = task.getAttributeValue("dueDateTimeTOD");
        dueDateCustom = task.getAttributeValue("dueDateCustom");
        // A missing send-to type routes to the lane participant (0), and a missing routing value
        // means no routing (0).
        sendToType = BPDXml.integer(task, "sendToType", SEND_TO_TYPE_LANE_PARTICIPANT);
        sendTo = task.getAttributeValue("sendTo");
        sendToAdHocUserGroup = task.getAttributeValue("sendToAdHocUserGroup");
        taskRouting = BPDXml.integer(task, "taskRouting", TASK_ROUTING_NONE);
        Element policy = task.getChild("routingPolicy");
        // Null when the element has no routingPolicy child.
        routingPolicy = policy == null ? null : new TaskRoutingPolicyImpl(policy);
    }

    /**
     * Raw because each subclass overrides it with a narrower generic reference type.
     */
    @SuppressWarnings("rawtypes")
    public Reference getAttachedActivityId() {
        return attachedActivityId;
    }

    public Reference<POType.Participant> getAttachedParticipant() {
        return attachedParticipant;
    }

    public Integer getPriorityType() {
        return priorityType;
    }

    public ID<POType.Priority> getPriority() {
        return priority;
    }

    public String getPriorityExpression() {
        return priorityExpression;
    }

    public String getSubject() {
        return subject;
    }

    public String getNarrative() {
        return narrative;
    }

    public boolean getForceSend() {
        return forceSend;
    }

    public boolean isNoTask() {
        return noTask;
    }

    public boolean isCleanExecutionContext() {
        return cleanExecutionContext;
    }

    public BPDParameterMapping[] getInputParameterMapping() {
        // Returns the held array, not a copy.
        return inputParameterMapping;
    }

    public BPDParameterMapping[] getOutputParameterMapping() {
        return outputParameterMapping;
    }

    public Integer getDueDateType() {
        return dueDateType;
    }

    public void setDueDateType(Integer dueDateType) throws BpmnException {
        // Each check calls equals on a constant, so a null argument fails all three and throws
        // instead of raising NullPointerException. For example, 3 throws "Unknown due date type
        // 3", while 1 is stored.
        if (!DUE_DATE_TYPE_USE_PRIORITY.equals(dueDateType) && !DUE_DATE_TYPE_TIME_BASED.equals(dueDateType)
                && !DUE_DATE_TYPE_CUSTOM.equals(dueDateType)) {
            throw new BpmnException("Unknown due date type " + dueDateType);
        }
        this.dueDateType = dueDateType;
    }

    public String getDueDateTime() {
        return dueDateTime;
    }

    public Integer getDueDateTimeResolution() {
        return dueDateTimeResolution;
    }

    public String getDueDateTimeTOD() {
        return dueDateTimeTOD;
    }

    public String getDueDateCustom() {
        return dueDateCustom;
    }

    public Integer getSendToType() {
        return sendToType;
    }

    public String getSendTo() {
        return sendTo;
    }

    public String getSendToAdHocUserGroupVariableBinding() {
        // Returns the "sendToAdHocUserGroup" attribute as read, or null if it is absent.
        return sendToAdHocUserGroup;
    }

    public Integer getTaskRouting() {
        return taskRouting;
    }

    public TaskRoutingPolicyImpl getRoutingPolicy() {
        return routingPolicy;
    }
}
