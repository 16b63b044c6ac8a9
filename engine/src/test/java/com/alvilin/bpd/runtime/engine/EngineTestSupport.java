package com.alvilin.bpd.runtime.engine;

import static org.junit.Assert.fail;

import com.alvilin.bpd.component.flowcomponent.activity.worker.notification.TaskActivityWorkerData;
import com.alvilin.client.persistence.Task;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.core.Registry;
import com.alvilin.core.TeamWorksException;
import com.alvilin.core.deployment.ImportHelper;
import com.alvilin.expimp.pack.ExportImportPackage;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

/** Deploys BPDs, starts instances and runs them as the host does (see BPDExecutionTree). */
public class EngineTestSupport {
    /** Deploys a new snapshot of the objects, each the XML of one. */
    public static VersioningContext deploy(String... objects) throws Exception {
        return deployWith("", objects);
    }

    /** Deploys a new snapshot of the objects with the dependencies (their XML). */
    public static VersioningContext deployWith(String dependencies, String... objects) throws Exception {
        // The nanoTime id gives each call its own project, branch and snapshot, so repeated
        // deploys in one JVM don't collide.
        String id = "t" + System.nanoTime();
        File file = File.createTempFile("package", ".zip");
        // The temporary package is removed only when the JVM exits.
        file.deleteOnExit();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        zip.putNextEntry(new ZipEntry("package.xml"));
        // The dependencies XML goes in verbatim. An empty string gives an empty dependencies
        // element.
        zip.write(("<package><target><project id='Project." + id + "' shortName='" + id + "'/><branch id='Branch." + id
                + "'/><snapshot id='Snapshot." + id + "'/></target><dependencies>" + dependencies + "</dependencies></package>").getBytes("UTF-8"));
        // Each object gets its own entry, objects/o0.xml, o1.xml and so on, in argument order.
        for (int i = 0; i < objects.length; i++) {
            zip.putNextEntry(new ZipEntry("objects/o" + i + ".xml"));
            zip.write(objects[i].getBytes("UTF-8"));
        }
        // The zip must be closed before the import so that the whole archive is on disk.
        zip.close();
        return ImportHelper.importDeploymentPackage(new ExportImportPackage(file), false, null);
    }

    /** A BPD: input n, r (0), lane l of Participant.m, start event s to the first flow object, the flow objects, end event e. */
    public static String bpd(String id, String attributes, String flowObjects) {
        // The start event flows to the text between the first pair of single quotes in
        // flowObjects: "<activity id='a' ..." gives "a". That is the first flow object's id only
        // when id is its first attribute, and with no quote the split throws
        // ArrayIndexOutOfBoundsException.
        return "<BPD id='BPD." + id + "' name='" + id + "' " + attributes + "><variable id='n' name='n' kind='input'/><variable id='r'"
                + " name='r' default='0'/><lane id='l' participant='Participant.m'/><event id='s' type='start'><flow to='"
                + flowObjects.split("'")[1] + "'/></event>" + flowObjects + "<event id='e' type='end'/></BPD>";
    }

    /**
     * An activity with a single outgoing flow to next. Attributes go in raw, so they must carry
     * their own quoting.
     */
    public static String activity(String id, String attributes, String implementation, String next) {
        return "<activity id='" + id + "' " + attributes + ">" + implementation + "<flow to='" + next + "'/></activity>";
    }

    /** A new instance of the BPD (its id's value) with the inputs ("tw.local.x" to value), not yet run. */
    public static BPDExecutionContext begin(VersioningContext snapshot, String bpd, Map<String, ?> inputs) throws Exception {
        // bpd is the id's value, e.g. "b" for BPD.b.
        return BPDEngine.startInstance(snapshot, POType.BPD.cast(Reference.getLocalReference(ID.get(POType.BPD, bpd))), inputs);
    }

    /**
     * Like begin, but runs until no node is runnable.
     */
    public static BPDExecutionContext start(VersioningContext snapshot, String bpd, Map<String, ?> inputs) throws Exception {
        return run(begin(snapshot, bpd, inputs));
    }

    /**
     * Returns the TeamWorksException the run throws and fails the test if none is thrown. Other
     * exceptions propagate.
     */
    public static TeamWorksException failure(VersioningContext snapshot, String bpd, Map<String, ?> inputs) throws Exception {
        try {
            start(snapshot, bpd, inputs);
        } catch (TeamWorksException e) {
            return e;
        }
        fail();
        // Never reached, since fail() throws, but the method still needs a return.
        return null;
    }

    /** Runs the nodes that can run until none can. */
    public static BPDExecutionContext run(BPDExecutionContext context) throws Exception {
        // Stops only when findRunnableNode returns null, so a node that stays runnable would loop
        // forever.
        for (BPDExecutionTreeNode node; (node = context.getExecutionTree().findRunnableNode()) != null;) {
            // Null worker data means a plain run. complete() passes task data instead.
            node.doWork(null).execute(context, node);
        }
        return context;
    }

    /** Completes the task as alice (user 2) with the output, or with the exception data unless null, and runs on. */
    public static void complete(BPDExecutionContext context, Task task, String output, Object value, String exception) throws Exception {
        BPDExecutionTreeNode node = context.getExecutionTree().takeWaitingNode(task.getTokenSnapshot().getToken());
        // The task's output map holds the single entry output to value.
        node.doWork(new TaskActivityWorkerData(ID.getBigDecimal(task.getId()), null, null, BigDecimal.valueOf(2),
                Collections.singletonMap(output, value), false, exception, null, null, null)).execute(context, node);
        // Runs whatever the completion made runnable.
        run(context);
    }

    /** The inputs of a BPD of bpd(): n is the value. */
    public static Map<String, Object> n(Object value) {
        return Collections.singletonMap("tw.local.n", value);
    }

    public static SimpleJdbcTemplate jdbc() {
        return (SimpleJdbcTemplate) Registry.getInstance().getObject("jdbcTemplate");
    }

    /**
     * Evaluated on the root node, so it sees the instance's variables.
     */
    public static Object get(BPDExecutionContext context, String expression) throws Exception {
        return context.getExecutionTree().getRoot().evaluateExpression(expression, "test");
    }
}
