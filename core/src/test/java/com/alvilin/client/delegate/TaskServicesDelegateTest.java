/*
 * Tests that createTasks builds one task per recipient and keeps on each task the subject,
 * priority, due date, token snapshot, SCA header and inputs that completing it needs. The token
 * comes from a minimal BPD holding only an id. The stored tasks are read back through TaskUtil,
 * and the inputs through ExecutionContextHelper.
 */
package com.alvilin.client.delegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.alvilin.bpd.runtime.engine.BPDExecutionContext;
import com.alvilin.bpd.runtime.engine.BPDTokenSnapshot;
import com.alvilin.bpd.runtime.engine.SCAHeaderDetails;
import com.alvilin.client.persistence.BPDTransferDataHelper;
import com.alvilin.client.persistence.Task;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;
import com.alvilin.component.common.workflow.ExecutionContextHelper;
import com.alvilin.core.routing.Address;
import com.alvilin.server.core.TaskUtil;
import com.alvilin.server.taskservices.DueDateSpecification;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.junit.Test;

public class TaskServicesDelegateTest {
    @Test
    public void tasksKeepWhatTheirCompletionNeedsThroughTheScaForm() throws Exception {
        // The same map serves as the process inputs and as the task inputs, so the last assertion
        // can compare against it.
        Map<String, Integer> inputs = Collections.singletonMap("tw.local.n", 5);
        // A BPD element holding only an id is enough to build a context, and from it a root token
        // for the snapshot.
        BPDTokenSnapshot token = new BPDTokenSnapshot(null, new BPDExecutionContext(null,
                POType.BPD.cast(Reference.getLocalReference(ID.get(POType.BPD, "t"))),
                new BPDTransferDataHelper(new Element("BPD").setAttribute("id", "BPD.t")).getDiagram(), inputs)
                .getExecutionTree().getRoot().findNetState().createToken(null));
        // The due-date specification whose specific date every task must carry.
        DueDateSpecification due = new DueDateSpecification(null, null, null, 0, "", Calendar.getInstance(), 1);
        SCAHeaderDetails header = new SCAHeaderDetails("1", "a", "p", "a", false);
        // One user and one role are addressed. createTasks returns one task id per address, in the
        // same order.
        Address[] sendTo = { new Address("USER:alice"), new Address("ROLE:Reviewers") };
        List<String> ids = TaskServicesDelegateFactory.getInstance().newInstance().createTasks(null, null, null, token,
                sendTo, ID.get(POType.Priority, "2"), "Review", due, null, null, inputs, null, false, false, null, null,
                "a", header);
        Task alice = TaskUtil.getTask(ID.get(POType.Task, new BigDecimal(ids.get(0))));
        Task reviewers = TaskUtil.getTask(ID.get(POType.Task, new BigDecimal(ids.get(1))));
        // alice's task is assigned to user id 2.
        assertEquals(ID.get(POType.User, "2"), alice.getUserId());
        // The role's task is assigned to group 1, the group Reviewers resolves to.
        assertEquals(ID.get(POType.UserGroup, "1"), reviewers.getGroupId());
        assertEquals("Review", reviewers.getSubject());
        assertEquals(ID.get(POType.Priority, "2"), reviewers.getPriorityId());
        assertEquals(due.getSpecificDate(), reviewers.getDueDate());
        // The token snapshot and the header are kept as the same instances that were passed in.
        assertSame(token, reviewers.getTokenSnapshot());
        assertSame(header, reviewers.getHeader());
        // The inputs are kept in the shared execution-context map, under the numeric id of the
        // role's task.
        assertEquals(inputs, ExecutionContextHelper.EXECUTION_CONTEXTS.get(new BigDecimal(ids.get(1))));
    }
}
