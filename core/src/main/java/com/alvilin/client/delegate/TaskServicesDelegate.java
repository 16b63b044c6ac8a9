/*
 * Creates one task per address for a process token and returns the new task ids as plain decimal
 * strings. Each address is looked up through the security delegate: as a group when it is a group
 * address, otherwise as a user by name. Each task is saved through TaskUtil. The parameter map is
 * then put into the shared execution-context map under the task id, unless the caller asked never
 * to save it. The second overload runs the first with no SOAP header, then reloads and saves each
 * task again to set the SCA header details.
 */
package com.alvilin.client.delegate;

import com.alvilin.bpd.runtime.engine.BPDTokenSnapshot;
import com.alvilin.bpd.runtime.engine.SCAHeaderDetails;
import com.alvilin.client.persistence.Task;
import com.alvilin.client.persistence.UserGroup;
import com.alvilin.client.persistence.common.BasedReference;
import com.alvilin.client.persistence.common.DependencyPath;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.component.common.workflow.ExecutionContextHelper;
import com.alvilin.core.TeamWorksException;
import com.alvilin.core.UserInfo;
import com.alvilin.core.routing.Address;
import com.alvilin.server.core.TaskUtil;
import com.alvilin.server.taskservices.DueDateSpecification;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.axiom.om.OMElement;

public class TaskServicesDelegate {
    /**
     * A new task from the sender for each address, a user's or a role's; the inputs are stored as the task's
     * execution context, or kept by the task when its context is never saved. Attachments and forceSend (a task
     * opening at once for its sender) have no effect here.
     */
    public List<String> createTasks(VersioningContext rootContext, DependencyPath pathFromRoot, BigDecimal senderUserId,
            BPDTokenSnapshot tokenSnapshot, Address[] sendTo, ID<POType.Priority> priorityId, String subject,
            DueDateSpecification dueDateSpecification, String narrative, BasedReference<POType.TWProcess> serviceRef,
            Map<?, ?> processParameterValues, String[] attachmentFileNames, boolean forceSend, boolean neverSaveExecContext,
            BasedReference<POType.InfoPathForm> formRef, BasedReference<POType.ExternalActivity> externalActivityRef,
            String treeGuid, OMElement soapHeader) throws TeamWorksException {
        SecurityDelegate security = SecurityDelegateFactory.getInstance().newInstance();
        // Only the specification's specific date is used, and the same Calendar reference is
        // passed to every task made in this call.
        Calendar dueDate = dueDateSpecification.getSpecificDate();
        BigDecimal instanceId = tokenSnapshot.getToken().getBpdInstanceId().getData();
        List<String> taskIds = new ArrayList<String>();
        for (Address address : sendTo) {
            // Each address gets just one lookup, as a group or as a user. getGroupByName also
            // matches the form UserGroup.<id>, through its query.
            UserGroup group = address.isToGroup() ? security.getGroupByName(address.getName()) : null;
            UserInfo user = address.isToGroup() ? null : security.getUserInformation(null, address.getName());
            // An unknown name ends the loop with this exception. Tasks already saved for earlier
            // addresses stay saved, and their ids are not returned.
            if (group == null && user == null) {
                throw new TeamWorksException("No user or role " + address + " for the task " + subject);
            }
            Task task = new Task(user == null ? null : user.getUserId(), group == null ? null : group.getGroupId(),
                    subject, narrative, priorityId, dueDate, instanceId, treeGuid);
            // The task starts in status NEW, and the sender's id is passed as the user ID for that
            // status change.
            task.setStatus(Task.STATUS_NEW, ID.get(POType.User, senderUserId));
            // The parameters are handed to the task itself only when neverSaveExecContext is true.
            // Otherwise null goes in here, and the map is put into the execution-context map after
            // the save.
            task.setCompletionData(tokenSnapshot, serviceRef, neverSaveExecContext ? processParameterValues : null,
                    formRef, externalActivityRef);
            task.setHeader(soapHeader);
            TaskUtil.saveTask(task);
            BigDecimal taskId = ID.getBigDecimal(task.getId());
            // A null parameter map is never stored, so such a task has no execution-context entry.
            if (!neverSaveExecContext && processParameterValues != null) {
                ExecutionContextHelper.EXECUTION_CONTEXTS.put(taskId, processParameterValues);
            }
            // toPlainString avoids exponent notation, so an id of 1E+3 becomes "1000"; the second
            // overload can then parse it back with new BigDecimal.
            taskIds.add(taskId.toPlainString());
        }
        return taskIds;
    }

    /**
     * The tasks of the other form, with the SCA header details as their header.
     */
    public List<String> createTasks(VersioningContext rootContext, DependencyPath pathFromRoot, BigDecimal senderUserId,
            BPDTokenSnapshot tokenSnapshot, Address[] sendTo, ID<POType.Priority> priorityId, String subject,
            DueDateSpecification dueDateSpecification, String narrative, BasedReference<POType.TWProcess> serviceRef,
            Map<?, ?> processParameterValues, String[] attachmentFileNames, boolean forceSend, boolean neverSaveExecContext,
            BasedReference<POType.InfoPathForm> formRef, BasedReference<POType.ExternalActivity> externalActivityRef,
            String treeGuid, SCAHeaderDetails headerDetails) throws TeamWorksException {
        // The cast selects the OMElement overload, because a bare null would match both overloads
        // and not compile.
        List<String> taskIds = createTasks(rootContext, pathFromRoot, senderUserId, tokenSnapshot, sendTo, priorityId,
                subject, dueDateSpecification, narrative, serviceRef, processParameterValues, attachmentFileNames,
                forceSend, neverSaveExecContext, formRef, externalActivityRef, treeGuid, (OMElement) null);
        // Each task is saved twice: first with no header by the other overload, then here with the
        // details. If this loop fails partway, the tasks after that point keep no details.
        for (String taskId : taskIds) {
            // Reloaded by id because the other overload returns only the id strings, not the Task
            // objects.
            Task task = TaskUtil.getTask(ID.get(POType.Task, new BigDecimal(taskId)));
            task.setHeader(headerDetails);
            TaskUtil.saveTask(task);
        }
        return taskIds;
    }
}
