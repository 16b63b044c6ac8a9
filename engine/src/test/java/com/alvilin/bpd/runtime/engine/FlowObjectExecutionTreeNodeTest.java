/*
 * Checks how the engine runs activity flow objects of deployed BPDs. It covers script activities
 * with pre- and post-assignments and a metric, conditional activities, an error event attached to
 * an activity, due dates, and tracked fields of each type. Each test deploys a small BPD through
 * the inherited EngineTestSupport helpers, then starts or steps an instance. It checks the
 * instance's variables and the tracking rows the run queued. tasks and queued read those rows back
 * from LSW_PERF_DATA_TRANSFER by the instance's synchronization id, so whole sequences of points
 * can be compared as short strings.
 */
package com.alvilin.bpd.runtime.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvilin.api.tracking.data.Field;
import com.alvilin.api.tracking.data.Point;
import com.alvilin.api.tracking.data.Task;
import com.alvilin.api.tracking.data.TrackingData;
import com.alvilin.bpd.component.flowcomponent.activity.worker.BPDActivityWorker;
import com.alvilin.bpd.runtime.engine.workresult.NoOperationWorkResult;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.server.core.TaskUtil;
import com.alvilin.utility.spring.ProgrammaticTransactionSupport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.dao.ConcurrencyFailureException;

public class FlowObjectExecutionTreeNodeTest extends EngineTestSupport {
    /** The task of each row queued for the instance. */
    private static List<Task> tasks(BPDExecutionContext context) throws Exception {
        List<Task> tasks = new ArrayList<Task>();
        // ORDER BY ID keeps the rows in the order they were queued, which index-based checks such
        // as subList(2, 4) and get(0) depend on.
        for (byte[] row : jdbc().getJdbcOperations().queryForList(
                "SELECT DATA FROM LSW_PERF_DATA_TRANSFER WHERE SYNC_ID = ? ORDER BY ID", byte[].class, context.getTrackingSynchronizationId())) {
            // Each DATA blob is a Java-serialized TrackingData; only the first task of its first
            // system-data entry is kept, so anything else in a row is ignored.
            tasks.add(((TrackingData) new ObjectInputStream(new ByteArrayInputStream(row)).readObject()).getSystemData().get(0).getTask().get(0));
        }
        return tasks;
    }

    /** The point of each row queued for the instance, with its tracked and KPI values. */
    private static List<String> queued(BPDExecutionContext context) throws Exception {
        List<String> rows = new ArrayList<String>();
        for (Task task : tasks(context)) {
            Point point = task.getGroup().get(0).getPoint().get(0);
            // Fields from index 2 on are kept, so a row reads as the point id followed by its
            // remaining values, as in a:POST[70.0, 7]; a point with fewer than two fields makes
            // subList throw.
            rows.add(point.getEuid() + point.getField().subList(2, point.getField().size()).stream().map(Field::getValue).collect(Collectors.toList()));
        }
        return rows;
    }

    @Test
    public void runsAScriptActivityWithItsAssignmentsAndTracksIt() throws Exception {
        // Anything the FFDC Manager writes to its logger during the run is captured, so the test
        // can check afterwards that no incident was raised.
        ByteArrayOutputStream incidents = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(incidents, new SimpleFormatter());
        Logger.getLogger("com.ibm.ffdc").addHandler(handler);
        // Trace: n starts at 3, the pre-assignment sets r = 3 * 2 = 6, the script makes it 7, and
        // the post-assignment sets n = 7 * 10 = 70; so the instance name becomes n=70 and metric k
        // reads 7.
        BPDExecutionContext context = start(deploy("<Metric id='Metric.k' name='K'/>", bpd("b", "autoTracking='true' instanceName=\"'n=' + tw.local.n\"",
                activity("a", "", "<metric ref='Metric.k' value='tw.local.r'/><pre variable='tw.local.r' value='tw.local.n * 2'/>"
                + "<script code='tw.local.r++'/><post variable='tw.local.n' value='tw.local.r * 10'/>", "e")
                + "<trackedField id='f' type='number' expression='tw.local.n'/>")), "b", n(3));
        assertEquals("7.0 70.0", get(context, "tw.local.r") + " " + get(context, "tw.local.n"));
        assertEquals("n=70", context.getInstanceName());
        // Rows 0 and 1 are the start event's points; at a's PRE the tracked field f still holds n
        // = 3, and at POST it holds 70.0 next to metric k's 7.
        assertEquals("[a:PRE[3], a:POST[70.0, 7]]", queued(context).subList(2, 4) + "");
        Logger.getLogger("com.ibm.ffdc").removeHandler(handler);
        // StreamHandler buffers its output, so without this flush the captured text could be empty
        // even after an incident.
        handler.flush();
        assertEquals("", incidents.toString("UTF-8"));
        // Every queued row's task euid is the instance id, so no row belongs to another instance.
        assertEquals(Collections.singleton(context.getInstanceId().getData().toPlainString()),
                tasks(context).stream().map(Task::getEuid).collect(Collectors.toSet()));
    }

    @Test
    public void conditionalActivitiesRunWhenSelectedAndTheirConditionHolds() throws Exception {
        VersioningContext snapshot = deploy(bpd("b", "autoTracking='true'", activity("a", "conditional='true'", "<script code=\"tw.local.n += 'a'\"/>", "b")
                + activity("b", "conditional='true' condition='1 &gt; 2'", "<script code=\"tw.local.n += 'b'\"/>", "c")
                + activity("c", "conditional='true' condition='2 &gt; 1'", "<script code=\"tw.local.n += 'c'\"/>", "e")));
        // With no selection, a (no condition) and c run while b's condition 1 > 2 fails, giving
        // "ac".
        assertEquals("ac", get(start(snapshot, "b", n("")), "tw.local.n"));
        BPDExecutionContext selected = begin(snapshot, "b", n(""));
        // begin leaves the instance unrun so the selection can be set first; a is now left out,
        // and b is still skipped by its false condition.
        selected.setSelectedConditionalActivities(Arrays.asList("b", "c"));
        assertEquals("c", get(run(selected), "tw.local.n"));
        // Both a and b are tracked as SKIP points, while c and the end event e get their usual PRE
        // and POST points.
        assertEquals("[s:PRE[], s:POST[], a:SKIP[], b:SKIP[], c:PRE[], c:POST[], e:PRE[], e:POST[]]", queued(selected) + "");
        // A parallel gateway starts both a and b. a is conditional on n > 1 and holds a task whose
        // output ok maps to r; b sets n to 0.
        VersioningContext parallel = deploy(bpd("p", "", "<gateway id='g' type='parallel'><flow to='a'/><flow to='b'/></gateway>"
                + activity("a", "conditional='true' condition='tw.local.n &gt; 1'", "<task attached='TWProcess.s'><output name='ok'"
                + " value='tw.local.r'/></task>", "e") + activity("b", "", "<script code='tw.local.n = 0'/>", "e")),
                "<Participant id='Participant.m' name='M'><member user='alice'/></Participant>", "<TWProcess id='TWProcess.s' name='S'/>");
        BPDExecutionContext context = start(parallel, "p", n(2));
        // The root's first child is taken to be a's node; its worker's first created task id is
        // turned into a Task ID and completed with ok = yes.
        FlowObjectExecutionTreeNode a = (FlowObjectExecutionTreeNode) context.getExecutionTree().getRoot().getChildren().get(0);
        complete(context, TaskUtil.getTask(ID.get(POType.Task, new BigDecimal(((BPDActivityWorker) a.getWorker()).getCreatedTaskIds().get(0)))),
                "ok", "yes", null);
        assertEquals("yes", get(context, "tw.local.r"));
    }

    @Test
    public void anExceptionGoesToTheAttachedErrorEventElseOn() throws Exception {
        // The script calls n as a function; n is given below as a Callable that throws, so a fails
        // and the intermediate event x attached to a sets r to 1 and flows to e.
        VersioningContext snapshot = deploy(bpd("b", "", activity("a", "", "<script code='tw.local.n.call()'/>", "e")
                + "<event id='x' type='intermediate' attachedTo='a'><post variable='tw.local.r' value='1'/><flow to='e'/></event>"));
        BPDExecutionContext context = begin(snapshot, "b", n((Callable<?>) () -> { throw new IllegalStateException("boom"); }));
        BPDExecutionTreeNode node = context.getExecutionTree().findRunnableNode();
        // One step runs by hand: the runnable node does its work with null data and the result is
        // executed against the context.
        node.doWork(null).execute(context, node);
        // Right after the failing step, the next runnable node is expected to yield only a no-op
        // result.
        assertTrue(context.getExecutionTree().findRunnableNode().doWork(null) instanceof NoOperationWorkResult);
        assertEquals("1.0", get(run(context), "tw.local.r") + "");
        // A ConcurrencyFailureException thrown the same way must surface still recognisable as a
        // concurrency failure.
        assertTrue(ProgrammaticTransactionSupport.isConcurrencyFailure(failure(snapshot, "b", n(
                (Callable<?>) () -> { throw new ConcurrencyFailureException("race"); }))));
    }

    @Test
    public void dueDatesAndTrackedFieldsFollowTheirTypes() throws Exception {
        String fields = "";
        String[] types = { "string", "'s'", "number", "1.5", "number", "'x'", "datetime", "new TWDate(5)",
                "datetime", "tw.local.n", "datetime", "'y'" };
        for (int i = 0; i < types.length; i += 2) {
            // i steps over type/expression pairs, so the six fields get ids f0, f2, up to f10.
            fields += "<trackedField id='f" + i + "' type='" + types[i] + "' expression=\"" + types[i + 1] + "\"/>";
        }
        // The custom due date is n when n is truthy, else TWDate(5000).
        VersioningContext snapshot = deploy(bpd("b", "autoTracking='true' dueDateType='2' dueDateCustom='tw.local.n || new TWDate(5000)'",
                activity("a", "", "", "e") + fields));
        Calendar calendar = Calendar.getInstance();
        // 86400000 ms is one day, so n is a calendar one day after the epoch, and it becomes the
        // due date.
        calendar.setTimeInMillis(86400000);
        BPDExecutionContext context = start(snapshot, "b", n(calendar));
        assertEquals(86400000, context.getDueDate().getTime());
        // Values that fit their type are recorded (s, 1.5, TWDate(5) as 5 ms, and the calendar n),
        // while 'x' for a number and 'y' for a datetime become null.
        assertEquals("s:PRE[s, 1.5, null, 1970-01-01T00:00:00.005Z, 1970-01-02T00:00:00.000Z, null]", queued(context).get(0));
        // With n null the expression falls back to 5000 ms.
        assertEquals(5000, start(snapshot, "b", n(null)).getDueDate().getTime());
        // A string n is truthy, so the expression returns it and the start fails with a message
        // containing must return TWDate.
        assertTrue(failure(snapshot, "b", n("soon")).getMessage().contains("must return TWDate"));
    }
}
