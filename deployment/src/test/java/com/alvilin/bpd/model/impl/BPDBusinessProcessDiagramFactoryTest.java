/*
 * Exercises BPDBusinessProcessDiagramFactory with a hire diagram loaded from /hire.xml. The first
 * test stores the diagram in a toolkit snapshot and links an app snapshot to the toolkit through a
 * project dependency. It then checks lookups from both snapshots, parameter listing and removal.
 * The second test checks that each save rewrites the diagram's message event rows, read back
 * through the server's configured start and intermediate message queries.
 */
package com.alvilin.bpd.model.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.alvilin.client.persistence.BPDTransferDataHelper;
import com.alvilin.client.persistence.BpdParameterPO;
import com.alvilin.client.persistence.ProjectDependency;
import com.alvilin.client.persistence.ProjectDependencyFactory;
import com.alvilin.client.persistence.Snapshot;
import com.alvilin.client.persistence.common.DependencyPath;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.core.Registry;
import com.alvilin.core.TeamWorksException;
import com.alvilin.core.config.TWConfiguration;
import com.alvilin.server.RegistryConstants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public class BPDBusinessProcessDiagramFactoryTest {
    private final BPDBusinessProcessDiagramFactory factory = BPDBusinessProcessDiagramFactory.getInstance();

    /**
     * Read from the classpath root on each call, so every caller gets a fresh element tree.
     */
    private static Element hireXml() throws Exception {
        return new SAXBuilder().build(BPDBusinessProcessDiagramFactoryTest.class.getResourceAsStream("/hire.xml")).getRootElement();
    }

    private static BPDBusinessProcessDiagramImpl hire() throws Exception {
        return new BPDTransferDataHelper(hireXml()).getDiagram();
    }

    private static VersioningContext snapshot(String id) {
        return VersioningContext.forSnapshot(ID.get(POType.Snapshot, id));
    }

    @Test
    public void storesAndFindsDiagrams() throws Exception {
        VersioningContext app = snapshot("app"), toolkit = snapshot("toolkit");
        ProjectDependency dependency = ProjectDependencyFactory.getInstance().createProjectDependency();
        dependency.setId(ID.get(POType.ProjectDependency, "d1"));
        // The dependency targets the toolkit snapshot, which is where references from the app
        // resolve.
        dependency.setTargetSnapshot(new Snapshot(toolkit.getSnapshotId(), ID.get(POType.Project, "tk")));
        ProjectDependencyFactory.getInstance().save(app, Collections.singletonList(dependency));
        BPDBusinessProcessDiagramImpl hire = hire();
        // Saved in the toolkit only, so the app reaches it only through the dependency.
        factory.save(toolkit, hire);
        ID<POType.BPD> id = hire.getId();

        // Saving sets the diagram's last modified value.
        assertNotNull(hire.getBusinessProcessDiagramPo().getLastModified());
        // The stored instance itself comes back.
        assertSame(hire, factory.findByPrimaryKey(toolkit, id));
        // A reference whose path is the single dependency d1 leads from the app into the toolkit.
        Reference<POType.BPD> ref = new Reference<POType.BPD>(new DependencyPath(Arrays.asList(dependency.getId())), id);
        BPDBusinessProcessDiagramImpl found = factory.findByPrimaryKey(app, ref);
        assertSame(hire, found);
        // The diagram found through the reference reports the toolkit as its context, not the app.
        assertEquals(toolkit, found.getVersioningContext());
        assertSame(hire, factory.findByName(toolkit, "Hire"));
        // This factory's findByGuid returns a list.
        assertEquals(Arrays.asList(hire), factory.findByGuid(toolkit, "g-hire"));
        assertEquals(Arrays.asList(hire), factory.findAll(toolkit));
        List<BpdParameterPO> parameters = factory.getParameters(app, ref);
        // The parameters come in the order candidate, then offer.
        assertEquals(Arrays.asList("candidate", "offer"), Arrays.asList(parameters.get(0).getName(), parameters.get(1).getName()));

        factory.remove(toolkit, hire);
        assertEquals(0, factory.findAll(toolkit).size());
        try {
            // After removal the id lookup throws rather than returning null.
            factory.findByPrimaryKey(toolkit, id);
            fail();
        } catch (TeamWorksException expected) {
        }
    }

    @Test
    public void savingWritesTheMessageEventsAgain() throws Exception {
        VersioningContext context = snapshot("events");
        BPDBusinessProcessDiagramImpl hire = hire();
        factory.save(context, hire);
        SimpleJdbcTemplate jdbc = (SimpleJdbcTemplate) Registry.getInstance().getObject(RegistryConstants.JDBC_TEMPLATE);
        TWConfiguration.BpdEngine queries = TWConfiguration.getInstance().getServer().getBpdEngine();
        List<Map<String, Object>> start = jdbc.queryForList(queries.getFindStartMessagesForSnapshotQuery(), "events");
        assertEquals(1, start.size());
        // hire:applied is the EVENT_ID built from the BPD id hire and the flow object id applied.
        assertEquals(Arrays.<Object>asList("hire:applied", "u1", "hire", "applied", "p1"), Arrays.asList(start.get(0).values().toArray()));
        List<Map<String, Object>> intermediate = jdbc.queryForList(queries.getFindIntermediateMessagesForUcaQuery(), "u2");
        assertEquals(Arrays.<Object>asList("hire:reply", "reply", "p1", "T"), Arrays.asList(intermediate.get(0).values().toArray()));

        Element withoutReply = hireXml();
        // Drops the second event element, which the later assertions expect to be the reply event.
        withoutReply.getChildren("event").remove(1);
        factory.save(context, new BPDTransferDataHelper(withoutReply).getDiagram());
        assertEquals(1, jdbc.queryForList(queries.getFindStartMessagesForSnapshotQuery(), "events").size());
        // The resave deleted the old rows before inserting, so the reply row is gone while a
        // single start row remains.
        assertEquals(0, jdbc.queryForList(queries.getFindIntermediateMessagesForUcaQuery(), "u2").size());
    }
}
