/*
 * Drives one deployed package through a full round trip inside this JVM. main turns the trailing
 * arguments into task outputs, and run imports the package and starts the first BPD found. run
 * then steps the execution tree until it stops, completes the waiting task, steps again, and reads
 * the queued tracking rows and the message routing cache. runInstance must run before
 * findOpenTask, and again after the task's work, because only stepping moves the instance onto the
 * waiting node and past it. zip and zipFolder turn a folder argument into package bytes.
 */
package com.alvilin.example;

import com.alvilin.api.tracking.data.Field;
import com.alvilin.api.tracking.data.Group;
import com.alvilin.api.tracking.data.Point;
import com.alvilin.api.tracking.data.TrackingData;
import com.alvilin.bpd.component.flowcomponent.activity.worker.BPDActivityWorker;
import com.alvilin.bpd.component.flowcomponent.activity.worker.notification.TaskActivityWorkerData;
import com.alvilin.bpd.model.impl.BPDBusinessProcessDiagramFactory;
import com.alvilin.bpd.runtime.engine.BPDEngine;
import com.alvilin.bpd.runtime.engine.BPDExecutionContext;
import com.alvilin.bpd.runtime.engine.BPDExecutionTreeNode;
import com.alvilin.bpd.runtime.engine.FlowObjectExecutionTreeNode;
import com.alvilin.bpd.runtime.engine.message.DefaultMessageRoutingCache;
import com.alvilin.bpd.runtime.engine.message.MessageRoutingCache;
import com.alvilin.bpd.runtime.engine.message.UCAEventInfo;
import com.alvilin.bpd.runtime.engine.message.UCAStartEventInfo;
import com.alvilin.client.delegate.SecurityDelegateFactory;
import com.alvilin.client.delegate.common.TWTreeElement;
import com.alvilin.client.delegate.common.UCATreeElement;
import com.alvilin.client.persistence.Project;
import com.alvilin.client.persistence.ProjectDependency;
import com.alvilin.client.persistence.ProjectDependencyFactory;
import com.alvilin.client.persistence.ProjectFactory;
import com.alvilin.client.persistence.Snapshot;
import com.alvilin.client.persistence.SnapshotFactory;
import com.alvilin.client.persistence.Task;
import com.alvilin.client.persistence.TaskFactory;
import com.alvilin.client.persistence.common.DependencyPath;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;
import com.alvilin.client.persistence.common.versioning.ReferenceHelper;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.core.Registry;
import com.alvilin.core.TeamWorksException;
import com.alvilin.core.XMLUtilities;
import com.alvilin.core.deployment.ImportHelper;
import com.alvilin.expimp.pack.ExportImportPackage;
import com.alvilin.server.PsRegistryConstants;
import com.alvilin.server.RegistryConstants;
import com.alvilin.server.core.TaskCore;
import com.alvilin.server.core.TaskUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.springframework.util.SerializationUtils;

/**
 * The host's part of the process server: deploys a package, runs an instance of its BPD until it waits on a task,
 * completes the task as a user would, and routes a message to the package's UCAs. Arguments: the package (a zip
 * file, or a folder in the package layout, whose toolkits/ folders become nested zips), then the outputs of the
 * completed task as name=value.
 */
public final class ProcessServerExample {
    private ProcessServerExample() {
    }

    public static void main(String[] args) {
        try {
            // Each argument after the first is split at its first '='. The values "true" and
            // "false" become Booleans and anything else stays a String, so "approved=true" maps
            // approved to Boolean.TRUE and "note=a=b" maps note to "a=b". An argument without '='
            // makes indexOf return -1, so substring(0, -1) throws and the run ends as FAILED.
            Map<String, Object> outputs = new HashMap<String, Object>();
            for (int i = 1; i < args.length; i++) {
                String value = args[i].substring(args[i].indexOf('=') + 1);
                outputs.put(args[i].substring(0, args[i].indexOf('=')),
                        "true".equals(value) || "false".equals(value) ? (Object) Boolean.valueOf(value) : value);
            }
            run(new File(args[0]), outputs);
        } catch (Exception e) {
            System.out.println("FAILED: " + e);
            System.exit(1);
        }
    }

    static void run(File pack, Map<String, Object> outputs) throws Exception {
        System.out.println("1. Deploy " + pack.getName());
        // The archive is kept in a variable so that step 5 can import exactly the same package a
        // second time.
        ExportImportPackage archive = new ExportImportPackage(zip(pack));
        // The returned VersioningContext is the handle for every later lookup: snapshot, toolkits,
        // BPDs, instance start and UCA search.
        VersioningContext app = ImportHelper.importDeploymentPackage(archive, false, null);
        Snapshot snapshot = SnapshotFactory.getInstance().findQuietlyByPrimaryKey(app.getSnapshotId());
        Project project = ProjectFactory.getInstance().findByPrimaryKey(snapshot.getProjectId());
        System.out.println("   project " + project.getName() + " (" + project.getShortName() + "), snapshot "
                + snapshot.getName() + " (" + snapshot.getAcronym() + ")");
        // Prints each toolkit dependency together with the name of the snapshot it points at.
        for (ProjectDependency toolkit : ProjectDependencyFactory.getInstance().findAll(app)) {
            System.out.println("   toolkit " + toolkit.getName() + ", snapshot "
                    + SnapshotFactory.getInstance().findQuietlyByPrimaryKey(toolkit.getTargetSnapshotId()).getName());
        }

        System.out.println("2. Start an instance");
        // Only the first BPD returned by findAll is started, and its name is looked up again to
        // get its id. A package with no BPD makes get(0) throw.
        String bpdName = BPDBusinessProcessDiagramFactory.getInstance().findAll(app).get(0).getName();
        ID<POType.BPD> bpdId = BPDBusinessProcessDiagramFactory.getInstance().findByName(app, bpdName).getId();
        // The instance starts with no input variables and does nothing until runInstance steps it.
        BPDExecutionContext context = BPDEngine.startInstance(app, POType.BPD.cast(Reference.getLocalReference(bpdId)),
                Collections.<String, Object>emptyMap());
        runInstance(context);
        System.out.println("   instance \"" + context.getInstanceName() + "\" of BPD " + bpdName);
        // The instance is expected to have stopped at an activity that created a task. A null
        // result fails on the next line.
        Task task = findOpenTask(context.getExecutionTree().getRoot());
        System.out.println("   waits on task " + ID.getUUID(task.getId()) + " \"" + task.getSubject() + "\" to "
                + (task.getUserId() != null ? task.getUserId() : task.getGroupId()) + ", priority " + task.getPriorityId()
                + ", due " + task.getDueDate().getTime());

        System.out.println("3. Complete the task with " + outputs);
        // The completing user is the task's own user if it has one, otherwise the first user
        // listed under its group. iterator().next() therefore needs the group to contain at least
        // one user.
        ID<POType.User> user = task.getUserId() != null ? task.getUserId() : SecurityDelegateFactory.getInstance()
                .newInstance().listUserDescendantsByGroup(task.getGroupId()).iterator().next().getUserId();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // The node parked on the task's token is taken from the tree, and its doWork, fed the task
        // id, user and outputs, returns the step that execute then runs against the context.
        BPDExecutionTreeNode node = context.getExecutionTree().takeWaitingNode(task.getTokenSnapshot().getToken());
        node.doWork(new TaskActivityWorkerData(ID.getBigDecimal(task.getId()), now, now, ID.getBigDecimal(user), outputs,
                false, null, null, null, null)).execute(context, node);
        // The task row is closed and saved only after the activity has consumed the outputs.
        TaskCore.changeTaskStatus(Task.STATUS_CLOSED, task, ID.getBigDecimal(user));
        TaskUtil.saveTask(task);
        System.out.println("   task " + ID.getUUID(task.getId()) + " completed by " + user + ", status " + task.getStatus());
        // Stepping again moves the tokens past the completed activity, and isEnded then reports
        // whether the instance reached its end.
        runInstance(context);
        System.out.println("   instance ended: " + context.isEnded());
        printQueuedRows();

        System.out.println("4. Route messages to the UCAs of " + project.getShortName());
        routeMessages(app, project.getShortName());

        System.out.println("5. Deploy " + pack.getName() + " again");
        try {
            // A second import of the same archive must throw TeamWorksException. If it returns,
            // the IllegalStateException below is not caught here and reaches main as FAILED.
            ImportHelper.importDeploymentPackage(archive, false, null);
            throw new IllegalStateException("the second deployment of the same snapshot was not refused");
        } catch (TeamWorksException e) {
            System.out.println("   refused: " + e.getMessage());
        }
    }

    /** Runs the nodes that can run, as the engine loop does, then prints the variables. */
    private static void runInstance(BPDExecutionContext context) throws TeamWorksException {
        // Repeats until findRunnableNode returns null. Each node's doWork(null) yields the step
        // that execute applies, which may make further nodes runnable.
        for (BPDExecutionTreeNode node; (node = context.getExecutionTree().findRunnableNode()) != null;) {
            System.out.println("   runs " + node.getFlowObjectName());
            node.doWork(null).execute(context, node);
        }
        // The root symbol table is printed as XML, with every line indented three spaces to sit
        // under the step's output.
        System.out.println("   variables " + XMLUtilities.getXMLAsString(
                context.getExecutionTree().getRoot().getLocalSymbolTable().toXML()).replace("\n", "\n   "));
    }

    /**
     * Searches depth-first, checking a node before its children. A node qualifies when it is a
     * FlowObjectExecutionTreeNode whose worker is a BPDActivityWorker with at least one created
     * task id, and only the first id is loaded. The method returns null when nothing in the
     * subtree qualifies.
     */
    private static Task findOpenTask(BPDExecutionTreeNode node) throws TeamWorksException {
        if (node instanceof FlowObjectExecutionTreeNode && ((FlowObjectExecutionTreeNode) node).getWorker() instanceof BPDActivityWorker) {
            List<String> taskIds = ((BPDActivityWorker) ((FlowObjectExecutionTreeNode) node).getWorker()).getCreatedTaskIds();
            if (taskIds != null && !taskIds.isEmpty()) {
                return TaskFactory.getInstance().findByPrimaryKey(ID.get(POType.Task, taskIds.get(0)));
            }
        }
        for (Object child : node.getChildren()) {
            Task task = findOpenTask((BPDExecutionTreeNode) child);
            if (task != null) {
                return task;
            }
        }
        return null;
    }

    private static void printQueuedRows() {
        SimpleJdbcTemplate jdbc = (SimpleJdbcTemplate) Registry.getInstance().getObject(RegistryConstants.JDBC_TEMPLATE);
        // Each DATA value, read in ID order, is a Java-serialized TrackingData.
        List<byte[]> rows = jdbc.getJdbcOperations().queryForList("SELECT DATA FROM LSW_PERF_DATA_TRANSFER ORDER BY ID", byte[].class);
        System.out.println("   rows queued for the performance server: " + rows.size());
        for (byte[] row : rows) {
            TrackingData data = (TrackingData) SerializationUtils.deserialize(row);
            // Only the first system data entry of each row is read, and one line is printed per
            // point with its fields as " euid=value".
            for (com.alvilin.api.tracking.data.Task tracked : data.getSystemData().get(0).getTask()) {
                for (Group group : tracked.getGroup()) {
                    for (Point point : group.getPoint()) {
                        StringBuilder fields = new StringBuilder();
                        for (Field field : point.getField()) {
                            fields.append(' ').append(field.getEuid()).append('=').append(field.getValue());
                        }
                        System.out.println("   " + data.getSynchronizationId() + " task " + tracked.getEuid() + " point "
                                + point.getEuid() + fields);
                    }
                }
            }
        }
    }

    private static void routeMessages(VersioningContext app, String shortName) throws TeamWorksException {
        final DefaultMessageRoutingCache routing = (DefaultMessageRoutingCache) Registry.getInstance().getObject(
                PsRegistryConstants.MESSAGE_ROUTING_CACHE);
        final List<UCATreeElement> ucas = new ArrayList<UCATreeElement>();
        // ArrayList.add always returns true, so the predicate always returns false after recording
        // the element it was handed.
        ReferenceHelper.breadthFirstSearch(app, POType.UCA, new ReferenceHelper.ElementPredicate<POType.UCA>() {
            public boolean visit(DependencyPath pathFromRoot, TWTreeElement<POType.UCA> element) {
                return !ucas.add((UCATreeElement) element);
            }
        });
        for (UCATreeElement uca : ucas) {
            final List<String> visited = new ArrayList<String>();
            String name = uca.getName();
            // Records each (UCA reference, context) pair the cache offers for this project short
            // name and UCA name. As above, the visitor always returns false.
            routing.visitByUCAName(shortName, name, new MessageRoutingCache.Visitor() {
                public boolean visit(VersioningContext context, Reference<POType.UCA> ucaRef) {
                    return !visited.add(ucaRef + " in " + context);
                }
            });
            List<String> starts = new ArrayList<String>();
            // Start events are shown with the id of the BPD they start. The durable and
            // non-durable intermediate events are formatted through events.
            for (UCAStartEventInfo start : routing.getStartMessageEventsForUCA(uca.getId())) {
                starts.add(event(start) + " of " + start.getBpdId());
            }
            System.out.println("   UCA " + name + ": visits " + visited + ", start events " + starts
                    + ", durable events " + events(routing.getDurableIntermediateEventsForUCA(uca.getId()))
                    + ", non-durable events " + events(routing.getNonDurableIntermediateEventsForUCA(uca.getId())));
        }
    }

    private static List<String> events(List<UCAEventInfo> events) {
        List<String> ids = new ArrayList<String>();
        for (UCAEventInfo event : events) {
            ids.add(event(event));
        }
        return ids;
    }

    /** The event's flow object, with the event's id and the id of the parameter its messages correlate on. */
    private static String event(UCAEventInfo event) {
        return event.getFlowObjectId() + " (" + event.getEventId() + ", correlation " + event.getCorrelationParameterId() + ")";
    }

    /** The package file: the zip itself, or the folder zipped. */
    private static File zip(File pack) throws IOException {
        // An existing file is passed on as it is, without any check that it is a zip.
        if (pack.isFile()) {
            return pack;
        }
        // createTempFile needs a prefix of at least three characters, so a folder with a shorter
        // name throws IllegalArgumentException. The temporary zip is removed when the JVM exits.
        File zip = File.createTempFile(pack.getName(), ".zip");
        zip.deleteOnExit();
        Files.write(zip.toPath(), zipFolder(pack));
        return zip;
    }

    private static byte[] zipFolder(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        add(zip, folder, "");
        // Closing writes the zip's central directory, so it must come before toByteArray or the
        // bytes would not form a complete archive.
        zip.close();
        return bytes.toByteArray();
    }

    private static void add(ZipOutputStream zip, File folder, String prefix) throws IOException {
        // No entries are written for folders themselves, so empty folders vanish. Entry order
        // follows listFiles, which does not guarantee any order.
        for (File file : folder.listFiles()) {
            // Only folders directly under the top-level toolkits/ become nested zips, built by a
            // fresh zipFolder call whose entry names are relative to that folder. For example,
            // pack/toolkits/Tk1/a.xml becomes entry "toolkits/Tk1.zip" holding "a.xml". Deeper
            // folders, and folders anywhere else, only extend the path prefix.
            if (file.isDirectory() && prefix.equals("toolkits/")) {
                zip.putNextEntry(new ZipEntry(prefix + file.getName() + ".zip"));
                zip.write(zipFolder(file));
            } else if (file.isDirectory()) {
                add(zip, file, prefix + file.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + file.getName()));
                // Each file is read whole into memory and written as the body of the entry just
                // opened.
                zip.write(Files.readAllBytes(file.toPath()));
            }
        }
    }
}
