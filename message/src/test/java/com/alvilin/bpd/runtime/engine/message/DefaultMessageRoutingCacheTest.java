/*
 * Tests DefaultMessageRoutingCache, the registry's routing cache. It maps an app's short name with
 * UCA names, UCA ids or event names to the UCAs to visit, and lists the BPD message events tied to
 * a UCA. setUp builds a toolkit project, and an app project whose default snapshot V1 depends on
 * the toolkit. It adds five UCAs and three BPD event rows, then resets the cache so it loads them.
 * Each visit call gets a fresh recorder, which collects every visited context and UCA reference
 * into the shared visits list.
 */
package com.alvilin.bpd.runtime.engine.message;

import static org.junit.Assert.assertEquals;

import com.lombardi.langutil.collections.Pair;
import com.alvilin.client.delegate.RuntimeServicesDelegateFactory;
import com.alvilin.client.persistence.Project;
import com.alvilin.client.persistence.ProjectDependency;
import com.alvilin.client.persistence.ProjectDependencyFactory;
import com.alvilin.client.persistence.ProjectFactory;
import com.alvilin.client.persistence.Snapshot;
import com.alvilin.client.persistence.SnapshotFactory;
import com.alvilin.client.persistence.common.DependencyPath;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.core.Registry;
import com.alvilin.core.TWUUID;
import com.alvilin.server.PsRegistryConstants;
import com.alvilin.server.RegistryConstants;
import com.alvilin.server.core.cache.RepositoryDataCache;
import com.alvilin.server.ejb.persistence.versioning.VersionedAccess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public class DefaultMessageRoutingCacheTest {
    private final DefaultMessageRoutingCache cache =
            (DefaultMessageRoutingCache) Registry.getInstance().getObject(PsRegistryConstants.MESSAGE_ROUTING_CACHE);
    /**
     * The app name carries a fresh UUID, so data from other runs or tests never shares its name;
     * the toolkit and archived projects reuse it with a prefix.
     */
    private final String app = "APP" + TWUUID.newID(POType.Project);
    private final ID<POType.UCA> order = TWUUID.newID(POType.UCA), order2 = TWUUID.newID(POType.UCA),
            off = TWUUID.newID(POType.UCA), tick = TWUUID.newID(POType.UCA), toolkitTick = TWUUID.newID(POType.UCA);
    private final ID<POType.BPD> bpd = TWUUID.newID(POType.BPD);
    private List<Pair<?, ?>> visits;
    private ID<POType.Project> appProject;
    private ID<POType.Snapshot> appSnapshot, toolkitSnapshot;
    private ID<POType.ProjectDependency> toToolkit;

    @Before
    public void setUp() throws Exception {
        toolkitSnapshot = snapshot(project("TK" + app, true, false), "T1", true);
        appProject = project(app, false, false);
        appSnapshot = snapshot(appProject, "V1", true);
        toToolkit = depend(appSnapshot, toolkitSnapshot);
        // order and off share the event orderArrived, but off is disabled. order2 shares the name
        // Order with order under another event. tick and toolkitTick have no event and schedType
        // 1.
        uca(toolkitSnapshot, toolkitTick, "Toolkit tick", null, 1, true);
        uca(appSnapshot, order, "Order", "orderArrived", 2, true);
        uca(appSnapshot, off, "Off", "orderArrived", 2, false);
        uca(appSnapshot, order2, "Order", "orderShipped", 2, true);
        uca(appSnapshot, tick, "Tick", null, 1, true);
        // All three rows belong to UCA order. The start row sits in the toolkit snapshot, and the
        // durable and non-durable rows in the app snapshot.
        event(toolkitSnapshot, order, "start", "T", "F");
        event(appSnapshot, order, "durable", "F", "T");
        event(appSnapshot, order, "nonDurable", "F", "F");
        // Reset after writing, so the cache reads the new projects, UCAs and events.
        cache.resetCache();
    }

    @Test
    public void routesMessagesToTheUCAsOfAnAppAndTheEventsAcrossItsToolkits() throws Exception {
        // Both UCAs named Order are visited, each with an empty dependency path under the app's
        // snapshot.
        cache.visitByUCAName(app, "Order", recorder(9));
        assertEquals(Arrays.asList(at(appSnapshot, order), at(appSnapshot, order2)), visits);
        // With max 1 the recorder returns true after the first visit, and the cache visits no
        // more.
        cache.visitByUCAName(app, "Order", recorder(1));
        assertEquals(Arrays.asList(at(appSnapshot, order)), visits);
        cache.visitByUCAID(app, order2, recorder(9));
        assertEquals(Arrays.asList(at(appSnapshot, order2)), visits);
        // A null snapshot name selects the app's default snapshot.
        cache.visitByEventName(app, "orderShipped", null, recorder(9));
        assertEquals(Arrays.asList(at(appSnapshot, order2)), visits);
        // Scheduled UCAs include the toolkit's, reached from the app snapshot through the
        // dependency on the toolkit, after the app's own tick.
        cache.visitScheduled(app, recorder(9));
        assertEquals(Arrays.asList(at(appSnapshot, tick), Pair.create(VersioningContext.forSnapshot(appSnapshot),
                new Reference<POType.UCA>(path(toToolkit), toolkitTick))), visits);

        List<UCAStartEventInfo> starts = cache.getStartMessageEventsForUCA(order);
        assertEquals(1, starts.size());
        assertEquals(VersioningContext.forSnapshot(appSnapshot), starts.get(0).getRootContext());
        // The start row lies in the toolkit, yet it is reported under the app snapshot as root,
        // with the dependency path leading into the toolkit.
        assertEquals(path(toToolkit), starts.get(0).getDependencyPath());
        assertEquals(bpd, starts.get(0).getBpdId());
        // Event ids are BpdEvent. plus the stored id, and correlation ids are ProcessParameter.
        // plus the stored parameter.
        assertEquals(Arrays.asList("BpdEvent.start" + app + " start ProcessParameter.cstart"), events(starts));
        // The durable flag alone separates the durable and non-durable lists.
        assertEquals(Arrays.asList("BpdEvent.durable" + app + " durable ProcessParameter.cdurable"),
                events(cache.getDurableIntermediateEventsForUCA(order)));
        assertEquals(Arrays.asList("BpdEvent.nonDurable" + app + " nonDurable ProcessParameter.cnonDurable"),
                events(cache.getNonDurableIntermediateEventsForUCA(order)));
    }

    @Test
    public void visitsTheEnabledUCAsOfTheNamedSnapshotOrElseOfTheDefaultOne() throws Exception {
        ID<POType.Snapshot> v2 = snapshot(appProject, "V2", false);
        ID<POType.UCA> later = TWUUID.newID(POType.UCA);
        uca(v2, later, "Later", "orderArrived", 2, true);
        // A named snapshot limits the visit to its own UCAs, even though it is not the default.
        cache.visitByEventName(app, "orderArrived", "V2", recorder(9));
        assertEquals(Arrays.asList(at(v2, later)), visits);
        // An unknown snapshot name falls back to the default snapshot, where the disabled off is
        // left out despite sharing the event.
        cache.visitByEventName(app, "orderArrived", "V9", recorder(9));
        assertEquals(Arrays.asList(at(appSnapshot, order)), visits);
        // A disabled UCA is not visited even by its exact name.
        cache.visitByUCAName(app, "Off", recorder(9));
        assertEquals(0, visits.size());
    }

    @Test
    public void leavesToolkitsAndArchivedAppsOutOfTheStartEvents() throws Exception {
        // An archived app that also depends on the toolkit adds no start event, and the toolkit
        // itself is not a root.
        depend(snapshot(project("ARC" + app, false, true), "A1", true), toolkitSnapshot);
        cache.resetCache();
        List<UCAStartEventInfo> starts = cache.getStartMessageEventsForUCA(order);
        assertEquals(1, starts.size());
        assertEquals(VersioningContext.forSnapshot(appSnapshot), starts.get(0).getRootContext());
    }

    @Test
    public void resetSeesNewDataButWaitsWhileResetsAreSuspended() throws Exception {
        // The first visit loads the cache before Late exists.
        cache.visitByUCAName(app, "Late", recorder(9));
        ID<POType.UCA> late = TWUUID.newID(POType.UCA);
        uca(appSnapshot, late, "Late", null, 2, true);
        RepositoryDataCache.suspendResets();
        try {
            // While resets are suspended this reset has no visible effect, so Late stays unseen.
            cache.resetCache();
            cache.visitByUCAName(app, "Late", recorder(9));
            assertEquals(0, visits.size());
        } finally {
            // Resumed in finally so a failed assertion cannot leave resets suspended for other
            // tests.
            RepositoryDataCache.resumeResets();
        }
        // After resuming, the next visit sees Late without another resetCache call.
        cache.visitByUCAName(app, "Late", recorder(9));
        assertEquals(Arrays.asList(at(appSnapshot, late)), visits);
    }

    private MessageRoutingCache.Visitor recorder(final int max) {
        // Each call replaces visits, so assertions see only the visits of the latest call.
        visits = new ArrayList<Pair<?, ?>>();
        return new MessageRoutingCache.Visitor() {
            public boolean visit(VersioningContext context, Reference<POType.UCA> ucaRef) {
                visits.add(Pair.create(context, ucaRef));
                return visits.size() >= max;
            }
        };
    }

    private static Pair<?, ?> at(ID<POType.Snapshot> root, ID<POType.UCA> uca) {
        // An empty dependency path means the UCA lives in the root snapshot itself.
        return Pair.create(VersioningContext.forSnapshot(root), new Reference<POType.UCA>(path(), uca));
    }

    private static List<String> events(List<? extends UCAEventInfo> events) {
        List<String> ids = new ArrayList<String>();
        for (UCAEventInfo event : events) ids.add(event.getEventId() + " " + event.getFlowObjectId() + " " + event.getCorrelationParameterId());
        return ids;
    }

    private static DependencyPath path(ID<POType.ProjectDependency>... ids) {
        return new DependencyPath(Arrays.asList(ids));
    }

    private static ID<POType.Project> project(String shortName, boolean toolkit, boolean archived) throws Exception {
        Project project = new Project(TWUUID.newID(POType.Project));
        project.setShortName(shortName);
        project.setIsToolkit(toolkit);
        project.setIsArchived(archived);
        ProjectFactory.getInstance().internalSave(project);
        return project.getId();
    }

    private static ID<POType.Snapshot> snapshot(ID<POType.Project> project, String name, boolean isDefault) throws Exception {
        Snapshot snapshot = new Snapshot(TWUUID.newID(POType.Snapshot), project);
        snapshot.setName(name);
        snapshot.setIsDefault(isDefault);
        SnapshotFactory.getInstance().save(snapshot);
        return snapshot.getId();
    }

    private static ID<POType.ProjectDependency> depend(ID<POType.Snapshot> from, ID<POType.Snapshot> to) throws Exception {
        ProjectDependency dependency = ProjectDependencyFactory.getInstance().createProjectDependency();
        dependency.setId(TWUUID.newID(POType.ProjectDependency));
        dependency.setTargetSnapshot(SnapshotFactory.getInstance().findQuietlyByPrimaryKey(to));
        // The dependency is saved in the from snapshot's context, pointing at the to snapshot.
        ProjectDependencyFactory.getInstance().save(VersioningContext.forSnapshot(from), Arrays.asList(dependency));
        return dependency.getId();
    }

    private static void uca(ID<POType.Snapshot> snapshot, ID<POType.UCA> id, String name, String event, int schedType, boolean enabled) throws Exception {
        Element element = new Element("UCA").setAttribute("id", ID.toExternalString(id)).setAttribute("name", name)
                .setAttribute("schedType", String.valueOf(schedType)).setAttribute("enabled", String.valueOf(enabled));
        // schedEventName is written only for UCAs with an event; the others have none.
        if (event != null) element.setAttribute("schedEventName", event);
        VersionedAccess.get().getSnapshotContext(snapshot).put(POType.UCA, id, name, element);
        RuntimeServicesDelegateFactory.getInstance().newInstance().expose(VersioningContext.forSnapshot(snapshot));
    }

    private void event(ID<POType.Snapshot> snapshot, ID<POType.UCA> uca, String flowObject, String start, String durable) {
        ((SimpleJdbcTemplate) Registry.getInstance().getObject(RegistryConstants.JDBC_TEMPLATE)).update(
                "INSERT INTO LSW_BPD_EVENT VALUES (?, ?, ?, ?, ?, ?, ?, ?)", flowObject + app, ID.getUUID(snapshot), ID.getUUID(bpd),
                flowObject, ID.getUUID(uca), "c" + flowObject, start, durable);
    }
}
