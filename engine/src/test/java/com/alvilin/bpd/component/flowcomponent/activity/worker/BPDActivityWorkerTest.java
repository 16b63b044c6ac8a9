/*
 * Runs whole instances through EngineTestSupport: deployB deploys BPD b with its participants and
 * service, start runs it until it waits, and complete finishes a task and runs on. The tasks
 * helpers walk the execution tree for each activity's created task, and to renders a task's
 * recipients and priority, so each test checks what the instance produced at each step.
 */
package com.alvilin.bpd.component.flowcomponent.activity.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alvilin.bpd.runtime.engine.BPDCaughtException;
import com.alvilin.bpd.runtime.engine.BPDExecutionContext;
import com.alvilin.bpd.runtime.engine.BPDExecutionTreeNode;
import com.alvilin.bpd.runtime.engine.EngineTestSupport;
import com.alvilin.bpd.runtime.engine.FlowObjectExecutionTreeNode;
import com.alvilin.client.delegate.SecurityDelegate;
import com.alvilin.client.persistence.BPDInstanceFactory;
import com.alvilin.client.persistence.Task;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.core.UserInfo;
import com.alvilin.server.core.TaskUtil;
import com.alvilin.server.ejb.externalclient.ExternalTaskDataDAO;
import com.alvilin.server.ejb.office.TaskInfoPathFormDataDAO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/**
 * Each test deploys its own snapshot under a new project and snapshot id, so BPD ids such as b
 * recur without clashing.
 */
public class BPDActivityWorkerTest extends EngineTestSupport {
    /** Deploys the BPD b of the flow objects, Managers (alice, bob), Clerks (carol), the service s, the objects. */
    private static VersioningContext deployB(String flowObjects, String... objects) throws Exception {
        // Objects are joined with | and the whole is split on it, one zip entry each; an object
        // holding | would be split too, and with no objects split drops the trailing empty piece.
        return deploy((bpd("b", "", flowObjects) + "|<Participant id='Participant.m' name='Managers'><member user='alice'/><member user='bob'/>"
                + "</Participant>|<Participant id='Participant.k' name='Clerks'><member user='carol'/></Participant>|<TWProcess id='TWProcess.s'"
                + " name='S'><variable id='v' name='amount' kind='input'/></TWProcess>|" + String.join("|", objects)).split("\\|"));
    }

    private static String task(String attributes, String content) {
        return "<task attached='TWProcess.s' " + attributes + ">" + content + "</task>";
    }

    /** A parallel gateway to an activity of each id and task (attributes or XML), each then to e. */
    private static String tasks(String... idsAndTasks) {
        // Takes id and task pairs, so the length must be even; a task starting with < is the whole
        // implementation, any other is the attributes of task().
        String flows = "", activities = "";
        for (int i = 0; i < idsAndTasks.length; i += 2) {
            flows += "<flow to='" + idsAndTasks[i] + "'/>";
            activities += activity(idsAndTasks[i], "", idsAndTasks[i + 1].startsWith("<") ? idsAndTasks[i + 1] : task(idsAndTasks[i + 1], ""), "e");
        }
        // The gateway comes first, so bpd() links its start event to g, the first quoted value.
        return "<gateway id='g' type='parallel'>" + flows + "</gateway>" + activities;
    }

    /** The instance's tasks by flow object id (and node id for a second one). */
    private static Map<String, Task> tasks(BPDExecutionTreeNode node, Map<String, Task> tasks) throws Exception {
        // Only activity workers with created task ids count, and only their first id; a second
        // node of one flow object, as in a multi-instance activity, gets its node id appended to
        // the key.
        Object worker = node instanceof FlowObjectExecutionTreeNode ? ((FlowObjectExecutionTreeNode) node).getWorker() : null;
        List<String> ids = worker instanceof BPDActivityWorker ? ((BPDActivityWorker) worker).getCreatedTaskIds() : null;
        if (ids != null) {
            String id = node.getFlowObjectId().getObjectId();
            tasks.put(id + (tasks.containsKey(id) ? node.getId() : ""), TaskUtil.getTask(ID.get(POType.Task, new BigDecimal(ids.get(0)))));
        }
        for (BPDExecutionTreeNode child : node.getChildren()) {
            tasks(child, tasks);
        }
        return tasks;
    }

    /**
     * A TreeMap, so values() come in sorted key order, which the tests read in sequence.
     */
    private static Map<String, Task> tasks(BPDExecutionContext context) throws Exception {
        return tasks(context.getExecutionTree().getRoot(), new TreeMap<String, Task>());
    }

    private static Task task(BPDExecutionContext context) throws Exception {
        return tasks(context).values().iterator().next();
    }

    /** The task's user or its group's users, and its priority. */
    private static String to(Task task) {
        String to = "";
        // A task with a user goes to that user alone, otherwise to all users of its group, each
        // name followed by a space, e.g. alice bob Priority.20.
        for (UserInfo user : task.getUserId() != null ? Collections.singleton(new SecurityDelegate().getUserInformation(task.getUserId(), null))
                : new SecurityDelegate().listUserDescendantsByGroup(task.getGroupId())) {
            to += user.getSendToAddress().getName() + " ";
        }
        return to + task.getPriorityId();
    }

    @Test
    public void aUserTaskGoesToTheLaneAndMapsItsOutputsBack() throws Exception {
        // a doubles n from 3 to 6, so b's task reads Review 6, gets amount 6.0 and the High
        // priority, expected as Priority.20, and goes to lane l's Managers.
        BPDExecutionContext context = start(deployB(activity("a", "", "<script code='tw.local.n *= 2'/>", "b") + activity("b", "", task("subject="
                + "'Review &lt;#= tw.local.n #&gt;' priorityType='1' priorityExpression=\"tw.local.n &gt; 5 ? 'High' : 'Low'\" dueDateTime='2'",
                "<input name='amount' param='v' value='tw.local.n'/><output name='ok' value='tw.local.r'/>"), "c")
                + activity("c", "", task("sendToType='1' priorityType='1' priorityExpression=\"'Urgent'\"", ""), "e")), "b", n(3));
        Task task = task(context);
        assertEquals("[Review 6, alice bob Priority.20, {local.amount=6.0}]", Arrays.asList(task.getSubject(), to(task), task.getInputs()) + "");
        // Two hours are 7200000 ms; the bound allows a second for the run.
        assertTrue(task.getDueDate().getTimeInMillis() - System.currentTimeMillis() > 7199000);
        // ok is mapped to tw.local.r; c's task then goes to alice alone, the user complete acts
        // as.
        complete(context, task, "ok", "yes", null);
        assertEquals("yes", get(context, "tw.local.r"));
        task = task(context);
        assertEquals("alice Priority.30", to(task));
        // Exception data ends the task in an exception that nothing in b catches, so complete
        // throws it with the data as its message.
        try {
            complete(context, task, "ok", "no", "failed");
            fail();
        } catch (BPDCaughtException e) {
            assertEquals("failed", e.getMessage());
        }
    }

    @Test
    public void otherTaskKindsKeepTheirDataOrOpenTheSite() throws Exception {
        // With n at 3 the external task gets q=3 and the InfoPath data source is 3; the form's
        // output then sets n to form.
        BPDExecutionContext context = start(deployB(activity("a", "", "<externalTask attached='ExternalActivity.x'><input name='q' param='q' value="
                + "'tw.local.n'/></externalTask>", "b") + activity("b", "", "<infoPathTask attached='InfoPathForm.f' dataSource='tw.local.n'/>", "c")
                + activity("c", "", "<sharePointTask attached='TWProcess.s' inviteeList=\"'alice'\"/>", "e") + "<officeIntegration enabled='true' url="
                + "'sp' parentSiteDisabled='true' workspaceSiteName='w&lt;#= tw.local.n #&gt;'/>", "<ExternalActivity id='ExternalActivity.x' name='X'>"
                + "<variable id='q' name='q' kind='input'/></ExternalActivity>"), "b", n(3));
        Task task = task(context);
        assertEquals("{q=3}", ExternalTaskDataDAO.findByTaskId(ID.getBigDecimal(task.getId())).getVariables() + "");
        complete(context, task, "o", 1, null);
        task = task(context);
        assertEquals(3, TaskInfoPathFormDataDAO.findByTaskId(ID.getBigDecimal(task.getId())).getDataSource());
        complete(context, task, "output", "form", null);
        assertEquals("form", get(context, "tw.local.n"));
        // The site name is built after b set n, so w + form joins the url: sp/wform.
        assertEquals("sp/wform", BPDInstanceFactory.getInstance().findByPrimaryKey(ID.get(POType.BPDInstance, context.getInstanceId().getData()))
                .getSharepointSiteUrl());
    }

    @Test
    public void loopsAndMultiInstancesRunTheActivityAgain() throws Exception {
        // a runs once per character of xyz, taking r from 0 to 6; b opens three tasks and its
        // condition r > 6 holds after x=7, closing the third; c takes 7 to 8 while r < 8, and d
        // adds 10 twice, its maximum: 28.
        VersioningContext snapshot = deployB(activity("a", "loopType='2' startQuantity='tw.local.n.length'", "<script code='tw.local.r += 2'/>", "b")
                + activity("b", "loopType='2' miOrdering='1' miFlowCondition='1' miComplexCondition='tw.local.r &gt; 6' startQuantity='3'",
                task("", "<output name='x' value='tw.local.r'/>"), "c")
                + activity("c", "loopType='1' loopCondition='tw.local.r &lt; 8'", "<script code='tw.local.r++'/>", "d")
                + activity("d", "loopType='1' loopCondition='true' loopMaximum='2'", "<script code='tw.local.r += 10'/>", "e"),
                bpd("u", "", activity("a", "loopType='3'", "", "e")));
        BPDExecutionContext context = start(snapshot, "b", n("xyz"));
        assertEquals("6.0", get(context, "tw.local.r") + "");
        List<Task> tasks = new ArrayList<Task>(tasks(context).values());
        assertEquals(3, tasks.size());
        complete(context, tasks.get(0), "x", 6, null);
        assertEquals(2, tasks(context).size());
        complete(context, tasks.get(1), "x", 7, null);
        assertEquals(Task.STATUS_CLOSED, tasks.get(2).getStatus());
        assertEquals("28.0", get(context, "tw.local.r") + "");
        assertTrue(failure(snapshot, "u", n(0)).getMessage().contains("Unknown loop type: 3"));
    }

    @Test
    public void aSubProcessGetsItsInputsAndCancellingClosesItsTask() throws Exception {
        // The subject prints n and r: n arrives as 3 + 1 = 4 while r shows its default 0; the
        // dynamic call evaluates '' + 'u' to u and passes n as 3 + 2 = 5.
        BPDExecutionContext context = start(deployB(activity("a", "", "<subProcess process='BPD.u'><input name='n' param='n' value='tw.local.n + 1'/>"
                + "<input name='r' param='r' value='1'/></subProcess>", "b") + activity("b", "", "<subProcess dynamic=\"'' + 'u'\"><input name='n'"
                + " param='x' value='tw.local.n + 2'/></subProcess>", "e"), bpd("u", "", activity("a", "", task("subject='&lt;#= tw.local.n #&gt;"
                + " &lt;#= tw.local.r #&gt;'", ""), "e"))), "b", n(3));
        Task task = task(context);
        assertEquals("4 0", task.getSubject());
        complete(context, task, "x", 1, null);
        task = task(context);
        assertEquals("5 0", task.getSubject());
        context.getExecutionTree().getRoot().cancelJob();
        assertEquals(Task.STATUS_CLOSED, task.getStatus());
    }

    @Test
    public void aCustomRecipientOfAToolkitSubProcessIsFoundInTheToolkit() throws Exception {
        // Reviewers exists only in the toolkit and the app's Managers has no members, so carol can
        // come only through dependency d1.
        VersioningContext toolkit = deploy(bpd("u", "", activity("a", "", task("sendToType='3' sendTo=\"'PG:Reviewers'\"", ""), "e")),
                "<Participant id='Participant.m' name='Managers'/>", "<TWProcess id='TWProcess.s' name='S'/>",
                "<Participant id='Participant.r' name='Reviewers'><member user='carol'/></Participant>");
        VersioningContext app = deployWith("<dependency id='ProjectDependency.d1' rank='0'><snapshot id='" + ID.toExternalString(toolkit.getSnapshotId())
                + "'/><project/></dependency>", bpd("b", "", activity("a", "", "<subProcess process='ProjectDependency.d1/BPD.u'/>", "e")),
                "<Participant id='Participant.m' name='Managers'/>");
        assertEquals("carol null", to(task(start(app, "b", n(0)))));
    }

    @Test
    public void eachRoutingFindsItsUsers() throws Exception {
        // The policy routes n above 5 to Reviewers and 3 to Clerks: pa gets carol; pb, matching 4
        // instead, falls back to lane l's alice and bob.
        String policy = task("sendToType='2'", "<routingPolicy defaultToLane='true'><variable expression='tw.local.n'/><rule organization="
                + "'role:Reviewers'><match value='&gt;5'/></rule><rule organization='participant:Clerks'><match value='3'/></rule></routingPolicy>");
        Map<String, Task> tasks = tasks(start(deployB(tasks("lb", "taskRouting='1' sendToType='3' sendTo=\"'PG:Clerks'\"", "rr", "taskRouting='2'",
                "pa", policy, "pb", policy.replace("'3'", "'4'"), "cu", "sendToType='3' sendTo=\"'PG:Clerks'\"", "ah", "sendToType='4'"
                + " sendToAdHocUserGroup='x'", "sy", "sendToType='3' sendTo=\"'tw_admin'\"").replace("'sy' ", "'sy' lane='y' ")
                + "<lane id='y' system='true'/><variable id='x' name='x' default=\"['carol', 'ROLE:Reviewers']\"/>"), "b", n(3)));
        String to = "";
        for (Task task : tasks.values()) {
            // Keys come as ah, cu, lb, pa, pb, rr, sy; no task has a priority, so each printed
            // null becomes a | separator.
            to += to(task).replace("null", "| ");
        }
        assertEquals("alice bob carol | carol | carol | carol | alice bob | alice | tw_admin | ", to);
        assertTrue(ID.getBigDecimal(tasks.get("lb").getGroupId()).signum() < 0);
        // One scheduled task row is expected whose arguments are sy's task id followed by ,1.
        assertEquals(1, jdbc().queryForInt("SELECT COUNT(*) FROM LSW_SCHEDULED_TASK WHERE ARGUMENTS = ?", ID.getBigDecimal(tasks.get("sy").getId()) + ",1"));
    }

    @Test
    public void dueDatesCountMinutesHoursOrDays() throws Exception {
        Map<String, Task> tasks = tasks(start(deployB(tasks("mi", "dueDateTimeResolution='0' dueDateTime='120'", "ho", "dueDateTime='2'", "da",
                "dueDateTimeResolution='2' dueDateTimeTOD='10:30'")), "b", n(0)));
        // Resolution 0 counts minutes: 120 of them match ho's 2 hours within 1000 ms.
        assertEquals(0, tasks.get("mi").getDueDate().getTimeInMillis() - tasks.get("ho").getDueDate().getTimeInMillis(), 1000);
        Calendar day = tasks.get("da").getDueDate();
        // da keeps the time of day 10:30: 10 × 60 + 30 = 630.
        assertEquals(630, day.get(Calendar.HOUR_OF_DAY) * 60 + day.get(Calendar.MINUTE));
    }
}
