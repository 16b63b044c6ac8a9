/*
 * Tests BPDActivityWorker against one imported package. It covers user tasks, error data of a
 * completed task, embedded and event sub-processes, receive, send and service tasks, No Task
 * activities and cancellation. deploy builds the package in memory once per class and imports it.
 * The package holds a package.xml depending on a nested system toolkit zip, plus one objects file
 * per participant, service or BPD. Each test then starts a BPD by name through EngineTestSupport.
 * setting points TWConfiguration at a temporary properties file, and the @After method clears that
 * property so each test starts from default settings.
 */
package com.alvilin.bpd.component.flowcomponent.activity.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alvilin.bpd.component.flowcomponent.activity.model.BPDActivity;
import com.alvilin.bpd.component.flowcomponent.activity.worker.notification.TaskActivityWorkerData;
import com.alvilin.bpd.runtime.engine.BPDExecutionContext;
import com.alvilin.bpd.runtime.engine.BPDExecutionTreeNode;
import com.alvilin.bpd.runtime.engine.EngineTestSupport;
import com.alvilin.bpd.runtime.engine.FlowObjectExecutionTreeNode;
import com.alvilin.bpd.runtime.engine.SCAHeaderDetails;
import com.alvilin.bpd.runtime.engine.error.BPDCaughtError;
import com.alvilin.bpd.runtime.engine.quartz.BPDSchedulerHelper;
import com.alvilin.client.persistence.Task;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.component.common.workflow.ExecutionContextHelper;
import com.alvilin.core.TeamWorksException;
import com.alvilin.core.config.TWConfiguration;
import com.alvilin.core.deployment.ImportHelper;
import com.alvilin.expimp.pack.ExportImportPackage;
import com.alvilin.server.core.TaskUtil;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public class BPDActivityWorkerTest {
    private static VersioningContext app;
    private static SimpleJdbcTemplate jdbc;

    @BeforeClass
    public static void deploy() throws Exception {
        // Prefixes for the SCA services and for an SCAConnector item with asynchronous invocation;
        // each is completed by the concatenations below.
        String sca = "<TWProcess name='s' type='SCA' id='TWProcess.", async = "<item component='SCAConnector' asyncInvocation='true' ";
        // impl, unimpl, stale, async0 and async1 are SCA services. unimpl defaults isImplemented
        // to false, stale carries an out-of-sync validation error, and async0 and async1 differ
        // only in operationStyle.
        String objects = "<Participant id='Participant.c' name='Clerks'><member user='tw_admin'/></Participant>"
                + "<TWProcess id='TWProcess.plain' name='plain'/>" + sca + "impl'/>"
                + sca + "unimpl'><variable id='i' name='isImplemented' default='false'/></TWProcess>"
                + sca + "stale'><validationError messageId='SCAConnector.outOfSyncWithImplementation'/></TWProcess>"
                + sca + "async0'>" + async + "operationStyle='0'/></TWProcess>" + sca + "async1'>" + async + "operationStyle='1'/></TWProcess>"
                + bpd("user", "<activity id='a'><task attached='TWProcess.plain' participant='Participant.c'>"
                        + "<output name='r' value='tw.local.out'/></task></activity>")
                + bpd("nouser", "<activity id='a'><task attached='TWProcess.plain' noTask='true'/></activity>")
                + bpd("sub", "<activity id='a'><embedded/><flow to='v'/></activity><event id='b' type='start' in='a'><flow to='x'/>"
                        + "</event><activity id='x' in='a'><script code='tw.local.out=&quot;e&quot;'/></activity><activity id='v'>"
                        + "<eventSubProcess/><flow to='z'/></activity><event id='t' type='start' in='v'><flow to='y'/></event><activity"
                        + " id='y' in='v'><script code='tw.local.n=1'/></activity><activity id='z'><script code='tw.local.n=2'/></activity>");
        objects += bpd("send", "<activity id='a' bpmnTaskType='2'><task attached='TWProcess.plain'/></activity>")
                + bpd("service", "<activity id='a' bpmnTaskType='0'><task attached='TWProcess.plain'/></activity>");
        // One BPD per service, named after it, each with a single task in the same form.
        for (String service : new String[] { "unimpl", "stale", "impl", "plain", "async0", "async1" }) {
            objects += bpd(service, "<activity id='a' bpmnTaskType='3'><task attached='TWProcess." + service + "' noTask='true' taskRouting='1'/></activity>");
        }
        // entries alternates file name and content; the toolkit entry is itself a zip given as
        // bytes.
        List<Object> entries = new ArrayList<Object>(Arrays.asList("package.xml", descriptor("app", "",
                "<dependency id='ProjectDependency.sys'><snapshot id='Snapshot.sys'/><project isSystem='true'/></dependency>"),
                "toolkits/sys.zip", zip("package.xml", descriptor("sys", "isToolkit='true' isSystem='true'", ""), "objects/all.xml",
                "<Participant id='Participant.all' name='All Users'><member user='alice'/></Participant>")));
        // The lookahead splits before each Participant, TWProcess or BPD tag, keeping every object
        // whole. entries.size() grows by two per object, so the files are named objects/4.xml,
        // objects/6.xml and so on.
        for (String object : objects.split("(?=<(Participant|TWProcess|BPD) )")) {
            entries.addAll(Arrays.asList("objects/" + entries.size() + ".xml", object));
        }
        Path file = Files.createTempFile("app", ".zip");
        Files.write(file, zip(entries.toArray()));
        // The context of the imported snapshot is kept for every test to start BPDs from.
        app = ImportHelper.importDeploymentPackage(new ExportImportPackage(file.toFile()), false, null);
        jdbc = EngineTestSupport.jdbc();
    }

    @After
    public void defaultSettings() {
        System.clearProperty(TWConfiguration.SETTINGS_PROPERTY);
    }

    @Test
    public void aUserTaskGetsTheSCAHeaderOnceTheInstanceIsSaved() throws Exception {
        BPDExecutionContext context = run("user");
        Task task = task(context);
        assertTrue(task.getHeader() instanceof SCAHeaderDetails);
        // While the task waits, the instance row is already saved as Active.
        assertEquals("Active", jdbc.queryForObject("SELECT STATUS FROM LSW_BPD_INSTANCE WHERE BPD_INSTANCE_ID = ?",
                String.class, context.getInstanceId().getData()));
        // The task's output r = done maps to out and the instance ends with its row marked
        // Completed.
        complete(context, task, null);
        assertEquals("done", EngineTestSupport.get(context, "tw.local.out"));
        assertTrue(context.isEnded());
        assertEquals("Completed", jdbc.queryForObject("SELECT STATUS FROM LSW_BPD_INSTANCE WHERE BPD_INSTANCE_ID = ?",
                String.class, context.getInstanceId().getData()));
    }

    @Test
    public void errorDataOfACompletedTaskIsThrown() throws Exception {
        BPDExecutionContext context = run("user");
        try {
            // An error code on the completed task turns into a BPDCaughtError built from the code,
            // its type String and its data.
            complete(context, task(context), "E1");
            fail();
        } catch (BPDCaughtError e) {
            assertEquals("Error E1 (String): data", e.getMessage());
        }
    }

    @Test
    public void embeddedAndEventSubProcessesRunAndTheEventOnesEndTheirThread() throws Exception {
        BPDExecutionContext context = run("sub");
        // "e1" shows x and y ran but z did not, so nothing flows on after the event sub-process.
        assertEquals("e1", EngineTestSupport.get(context, "tw.local.out + tw.local.n"));
        assertTrue(context.isEnded());
    }

    @Test
    public void receiveTasksAreEmulatedOnlyOnTheRepositoryForUnimplementedOrOutOfSyncServicesElseScheduled() throws Exception {
        String result = "";
        for (String repository : new String[] { "true", "false" }) {
            // The setting stays in force for the inner loop and is cleared by the @After method.
            setting("server.repository=" + repository);
            for (String service : new String[] { "unimpl", "stale", "impl", "plain" }) {
                BPDExecutionContext context = run(service);
                result += " " + BPDActivityWorker.getTaskType(node(context), (BPDActivity) node(context).getFlowObject().getComponent())
                        + jdbc.queryForInt("SELECT COUNT(*) FROM LSW_SCHEDULED_TASK WHERE KEYWORDS LIKE ?",
                        "%" + BPDSchedulerHelper.getBpdInstanceKeyword(context.getInstanceId().getData()));
            }
        }
        // Each pair is the task type, then the count of scheduled tasks for the instance. With the
        // repository setting true, unimpl and stale give type 2 with nothing scheduled. Every
        // other case gives type 0 with one scheduled task.
        assertEquals(" 20 20 01 01 01 01 01 01", result);
    }

    @Test
    public void aSendOrServiceTaskWithoutRoutingIsScheduledForTheSystemUser() throws Exception {
        for (String bpd : new String[] { "send", "service" }) {
            BPDExecutionContext context = run(bpd);
            // Both BPDs are expected to give the task to User.1 and schedule one task for the
            // instance.
            assertEquals("User.1", String.valueOf(task(context).getUserId()));
            assertEquals(1, jdbc.queryForInt("SELECT COUNT(*) FROM LSW_SCHEDULED_TASK WHERE KEYWORDS LIKE ?",
                    "%" + BPDSchedulerHelper.getBpdInstanceKeyword(context.getInstanceId().getData())));
        }
    }

    @Test
    public void noTaskActivitiesNeverSaveUnlessTheSCAConnectorIsAsyncWithStyle0() throws Exception {
        String saved = "";
        for (String service : new String[] { "plain", "async0", "async1" }) {
            // The task id, as a BigDecimal, is the key looked up among the saved execution
            // contexts.
            saved += ExecutionContextHelper.EXECUTION_CONTEXTS.containsKey(ID.getBigDecimal(task(run(service)).getId()));
        }
        assertEquals("falsetruefalse", saved);
        try {
            // nouser puts a No Task activity in lane l, whose participant is Participants.c, a
            // non-system lane, so starting it throws.
            run("nouser");
            fail();
        } catch (TeamWorksException e) {
            assertEquals("Cannot have a \"No Task\" Activity in a non-system lane", e.getMessage());
        }
    }

    @Test
    public void cancellingClosesTheTaskAndFiresTerminatedOnlyWhileEventPointsAreOn() throws Exception {
        String closed = "";
        for (String on : new String[] { "true", "false" }) {
            setting("common.monitor-event-emission.enabled=" + on);
            BPDExecutionContext context = run("user");
            Task task = task(context);
            ByteArrayOutputStream events = new ByteArrayOutputStream();
            StreamHandler handler = new StreamHandler(events, new SimpleFormatter());
            Logger logger = Logger.getLogger("com.alvilin.server.monitor.events");
            // The handler is attached only around cancelJob, so only events from the cancellation
            // are captured.
            logger.addHandler(handler);
            node(context).cancelJob();
            logger.removeHandler(handler);
            // StreamHandler buffers, so it is flushed before its text is read.
            handler.flush();
            closed += task.getStatus() + events.toString("UTF-8").contains("\"ACTIVITY_TERMINATED\"");
        }
        // The task ends with status 32 in both runs, but ACTIVITY_TERMINATED is logged only with
        // event emission on.
        assertEquals("32true32false", closed);
    }

    private static String bpd(String name, String body) {
        // Every BPD puts its flow objects in lane l of Participant.c and starts at event s, which
        // flows to a, so each body must define an activity a.
        return "<BPD id='BPD." + name + "' name='" + name + "'><lane id='l' participant='Participant.c'/><event id='s' type='start'>"
                + "<flow to='a'/></event>" + body + "</BPD>";
    }

    private static BPDExecutionContext run(String bpd) throws Exception {
        return EngineTestSupport.start(app, bpd, Collections.<String, Object>emptyMap());
    }

    private static FlowObjectExecutionTreeNode node(BPDExecutionContext context) {
        // The root's first child is taken to be activity a's node.
        return (FlowObjectExecutionTreeNode) context.getExecutionTree().getRoot().getChildren().get(0);
    }

    private static Task task(BPDExecutionContext context) throws TeamWorksException {
        BPDActivityWorker worker = (BPDActivityWorker) node(context).getWorker();
        return TaskUtil.getTask(ID.get(POType.Task, new BigDecimal(worker.getCreatedTaskIds().get(0))));
    }

    private static void complete(BPDExecutionContext context, Task task, String errorCode) throws Exception {
        // The node waiting on the task's token is taken from the tree before the completion data
        // is fed to it.
        BPDExecutionTreeNode node = context.getExecutionTree().takeWaitingNode(task.getTokenSnapshot().getToken());
        node.doWork(new TaskActivityWorkerData(ID.getBigDecimal(task.getId()), null, null, BigDecimal.ONE,
                Collections.<String, Object>singletonMap("r", "done"), false, null, errorCode, "String", "data")).execute(context, node);
        // Runs the instance on after the activity completes.
        EngineTestSupport.run(context);
    }

    private static void setting(String setting) throws Exception {
        Path file = Files.createTempFile("settings", ".properties");
        Files.write(file, setting.getBytes("UTF-8"));
        System.setProperty(TWConfiguration.SETTINGS_PROPERTY, file.toString());
    }

    private static String descriptor(String id, String flags, String dependencies) {
        return "<package><target><project id='Project." + id + "' name='" + id + "' shortName='" + id + "' " + flags + "/><branch id='Branch." + id
                + "'/><snapshot id='Snapshot." + id + "'/></target><dependencies>" + dependencies
                + "</dependencies></package>";
    }

    private static byte[] zip(Object... entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        for (int i = 0; i < entries.length; i += 2) {
            zip.putNextEntry(new ZipEntry((String) entries[i]));
            // Single quotes become double quotes so the XML written in Java strings is well formed
            // as stored. Every apostrophe is replaced, so text needing one must use an entity, as
            // &quot; is used in sub.
            zip.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).replace('\'', '"').getBytes("UTF-8") : (byte[]) entries[i + 1]);
        }
        // Closing writes the zip's central directory; without it the bytes would not form a
        // readable archive.
        zip.close();
        return out.toByteArray();
    }
}
