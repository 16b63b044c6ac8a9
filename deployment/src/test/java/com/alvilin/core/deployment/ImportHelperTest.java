package com.alvilin.core.deployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alvilin.bpd.model.impl.BPDBusinessProcessDiagramFactory;
import com.alvilin.bpd.runtime.engine.message.DefaultMessageRoutingCache;
import com.alvilin.bpd.runtime.engine.message.MessageRoutingCache;
import com.alvilin.client.delegate.RuntimeServicesDelegateFactory;
import com.alvilin.client.persistence.Project;
import com.alvilin.client.persistence.ProjectDependency;
import com.alvilin.client.persistence.ProjectDependencyFactory;
import com.alvilin.client.persistence.ProjectFactory;
import com.alvilin.client.persistence.Snapshot;
import com.alvilin.client.persistence.SnapshotFactory;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.core.Registry;
import com.alvilin.core.TeamWorksException;
import com.alvilin.expimp.pack.ExportImportPackage;
import com.alvilin.server.PsRegistryConstants;
import com.alvilin.server.RegistryConstants;
import com.alvilin.server.ejb.persistence.versioning.VersionedAccess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public class ImportHelperTest {
    @Test
    public void deploysTheToolkitsThenTheApp() throws Exception {
        // The toolkit is a zip nested inside the app package under toolkits/, so it must be
        // installed before the app's dependency on Snapshot.tk can resolve.
        byte[] toolkit = zip("package.xml", descriptor("tk", "isToolkit=\"true\"", ""),
                "objects/v.xml", "<UCA id=\"UCA.v\" name=\"Order shipped\" schedType=\"2\"/>");
        String dependency = "<dependency id=\"ProjectDependency.d\" rank=\"0\"><snapshot id=\"Snapshot.tk\"/><project/></dependency>";
        // The BPD's intermediate event names its UCA through the dependency path
        // ProjectDependency.d/UCA.v. So its routing entry points into the toolkit.
        VersioningContext app = ImportHelper.importDeploymentPackage(pack(
                "package.xml", descriptor("hire", "", dependency),
                "objects/u.xml", "<UCA id=\"UCA.u\" name=\"Order arrived\" schedType=\"2\"/>",
                "objects/p.xml", "<Participant id=\"Participant.p\" name=\"Managers\"><member user=\"tw_admin\"/></Participant>",
                "objects/b.xml", "<BPD id=\"BPD.b\" name=\"Order\"><event id=\"s\"><message uca=\"UCA.u\"/><flow to=\"w\"/></event>"
                        + "<event id=\"w\" type=\"intermediate\"><message uca=\"ProjectDependency.d/UCA.v\" durable=\"true\"/>"
                        + "<flow to=\"e\"/></event><event id=\"e\" type=\"end\"/></BPD>",
                "toolkits/utils.zip", toolkit), false, null);

        ID<POType.Snapshot> id = ID.get(POType.Snapshot, "hire");
        assertEquals(id, app.getSnapshotId());
        Snapshot snapshot = SnapshotFactory.getInstance().findQuietlyByPrimaryKey(id);
        // descriptor builds the name "V hire" and the acronym "hire" from the id.
        assertEquals("V hire/hire", snapshot.getName() + "/" + snapshot.getAcronym());
        assertEquals(Timestamp.valueOf("2026-12-01 10:00:00"), snapshot.getOriginalCreationDate());
        assertTrue(snapshot.getIsDefault() && snapshot.getIsInstalled());
        assertEquals("HIRE", ProjectFactory.getInstance().findByPrimaryKey(snapshot.getProjectId()).getShortName());
        assertEquals(ID.get(POType.Snapshot, "tk"), ProjectDependencyFactory.getInstance().findAll(app).get(0).getTargetSnapshotId());
        assertEquals("Order arrived", VersionedAccess.get().getSnapshotContext(id).getPOVersionSummary(ID.get(POType.UCA, "u")).getName());
        SimpleJdbcTemplate jdbc = (SimpleJdbcTemplate) Registry.getInstance().getObject(RegistryConstants.JDBC_TEMPLATE);
        // The participant's member tw_admin is expected to have user id 1, and the group is
        // recorded per snapshot.
        assertEquals(1, jdbc.queryForInt("SELECT COUNT(*) FROM LSW_USR_GRP_XREF G JOIN LSW_GROUP_MEM_XREF M ON G.GROUP_ID = M.GROUP_ID"
                + " WHERE G.GROUP_NAME = 'Managers' AND G.SNAPSHOT_ID = 'hire' AND M.USER_ID = 1"));
        assertTrue(RuntimeServicesDelegateFactory.getInstance().newInstance().isUCAFavoriteEnabled(ID.get(POType.UCA, "u"), id));

        ID<POType.BPD> bpd = BPDBusinessProcessDiagramFactory.getInstance().findByName(app, "Order").getId();
        assertEquals(ID.get(POType.BPD, "b"), BPDBusinessProcessDiagramFactory.getInstance().findByPrimaryKey(app, bpd).getId());
        DefaultMessageRoutingCache routing = (DefaultMessageRoutingCache) Registry.getInstance().getObject(PsRegistryConstants.MESSAGE_ROUTING_CACHE);
        assertEquals("s", routing.getStartMessageEventsForUCA(ID.get(POType.UCA, "u")).get(0).getFlowObjectId());
        assertEquals("w", routing.getDurableIntermediateEventsForUCA(ID.get(POType.UCA, "v")).get(0).getFlowObjectId());
        final List<Reference<POType.UCA>> shipped = new ArrayList<Reference<POType.UCA>>();
        // A lookup by project short name HIRE and UCA name finds the toolkit's UCA through the
        // dependency path [ProjectDependency.d].
        routing.visitByUCAName("HIRE", "Order shipped", new MessageRoutingCache.Visitor() {
            public boolean visit(VersioningContext context, Reference<POType.UCA> ucaRef) {
                return shipped.add(ucaRef);
            }
        });
        assertEquals("[[ProjectDependency.d]/UCA.v]", shipped.toString());
    }

    @Test
    public void aSnapshotGivenANewIdIsTheDefaultOfItsNewProject() throws Exception {
        // The second argument true imports under a new id. The snapshot must still become the
        // default of the new project.
        VersioningContext app = ImportHelper.importDeploymentPackage(pack("package.xml", descriptor("newid", "", "")), true, null);
        assertTrue(SnapshotFactory.getInstance().findQuietlyByPrimaryKey(app.getSnapshotId()).getIsDefault());
    }

    @Test
    public void theSameSnapshotIsRefusedTheSecondTime() throws Exception {
        ExportImportPackage pack = pack("package.xml", descriptor("again", "", ""));
        ImportHelper.importDeploymentPackage(pack, false, null);
        try {
            // Importing the same package twice is refused with this exact message.
            ImportHelper.importDeploymentPackage(pack, false, null);
            fail();
        } catch (TeamWorksException e) {
            assertEquals("The snapshot you are trying to import is already present on this server.", e.getMessage());
        }
    }

    @Test
    public void aSnapshotWhoseInstallationFailedIsRefusedWhenDeployedAgain() throws Exception {
        // The object XML has no closing bracket. The first attempt fails while parsing; the second
        // is refused because the failed installation is still recorded.
        ExportImportPackage pack = pack("package.xml", descriptor("typo", "", ""), "objects/u.xml", "<UCA id=\"UCA.t\"");
        for (String message : new String[] { "The package's objects/u.xml is not well-formed XML", "The installation of the snapshot with id Snapshot.typo failed" }) {
            try {
                ImportHelper.importDeploymentPackage(pack, false, null);
                fail();
            } catch (TeamWorksException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith(message));
            }
        }
    }

    @Test
    public void aFoundSnapshotThatIsNotInstalledIsActivated() throws Exception {
        Snapshot found = new Snapshot(ID.get(POType.Snapshot, "found"), ID.get(POType.Project, "found"));
        SnapshotFactory.getInstance().save(found);
        // For an existing, not installed snapshot the import returns null and activates the saved
        // instance itself.
        assertNull(ImportHelper.importDeploymentPackage(pack("package.xml", descriptor("found", "", "")), false, null));
        assertTrue(found.getIsActive() && found.getActivatedOn() != null);
    }

    @Test
    public void importSnapshotNumbersAShortNameThatIsTaken() throws Exception {
        Project taken = new Project(ID.get(POType.Project, "taken"));
        taken.setShortName("ORD");
        ProjectFactory.getInstance().internalSave(taken);
        // ORD is already taken by another project, so the imported project is numbered ORD2.
        ImportHelper.importSnapshot(pack("package.xml", descriptor("ord", "", "")).createReader(), true);
        assertEquals("ORD2", ProjectFactory.getInstance().findByPrimaryKey(ID.get(POType.Project, "ord")).getShortName());
    }

    @Test
    public void dependenciesWithoutRanksPutTheSystemOnesFirstThenSortByName() throws Exception {
        String dependencies = "";
        // No dependency has a rank. The system project Zeta gets rank 0, then alpha comes before
        // Beta, so the name order ignores case.
        for (String name : new String[] { "Beta", "Zeta", "alpha" }) {
            Project project = new Project(ID.get(POType.Project, name));
            project.setName(name);
            project.setIsSystem(name.equals("Zeta"));
            ProjectFactory.getInstance().internalSave(project);
            SnapshotFactory.getInstance().save(new Snapshot(ID.get(POType.Snapshot, name), project.getId()));
            dependencies += "<dependency id=\"ProjectDependency." + name + "\"><snapshot id=\"Snapshot." + name
                    + "\"/><project isSystem=\"" + project.getIsSystem() + "\"/></dependency>";
        }
        VersioningContext app = ImportHelper.importDeploymentPackage(pack("package.xml", descriptor("ranks", "", dependencies)), false, null);
        String order = "";
        for (ProjectDependency dependency : ProjectDependencyFactory.getInstance().findAll(app)) {
            order += dependency.getRank() + dependency.getName();
        }
        assertEquals("0Zeta1alpha2Beta", order);
    }

    @Test
    public void routingSeesEachImportedSnapshotAndAppAtOnce() throws Exception {
        DefaultMessageRoutingCache routing = (DefaultMessageRoutingCache) Registry.getInstance().getObject(PsRegistryConstants.MESSAGE_ROUTING_CACHE);
        String uca = "<UCA id=\"UCA.l\" name=\"Paid\" schedType=\"2\"/>", bpd = "<BPD id=\"BPD.l\" name=\"Loan\"><event id=\"w\""
                + " type=\"intermediate\"><message uca=\"UCA.l\" durable=\"true\"/></event></BPD>";
        ImportHelper.importDeploymentPackage(pack("package.xml", descriptor("loan", "", ""), "objects/u.xml", uca, "objects/b.xml", bpd), false, null);
        assertEquals(1, routing.getDurableIntermediateEventsForUCA(ID.get(POType.UCA, "l")).size());
        final List<Reference<POType.UCA>> visits = new ArrayList<Reference<POType.UCA>>();
        MessageRoutingCache.Visitor visitor = new MessageRoutingCache.Visitor() {
            public boolean visit(VersioningContext context, Reference<POType.UCA> ucaRef) {
                return visits.add(ucaRef);
            }
        };
        // LOAN2 does not exist yet, so this first visit adds nothing.
        routing.visitByUCAName("LOAN2", "Paid", visitor);
        // The replace changes only the snapshot id to loan2 and its name to "V2 loan". Both
        // snapshots then share project loan, and the durable event count becomes 2.
        ImportHelper.importDeploymentPackage(pack("package.xml", descriptor("loan", "", "").replace("Snapshot.loan\" name=\"V", "Snapshot.loan2\" name=\"V2"),
                "objects/u.xml", uca, "objects/b.xml", bpd), false, null);
        assertEquals(2, routing.getDurableIntermediateEventsForUCA(ID.get(POType.UCA, "l")).size());
        // The project lb asks for short name LOAN, which is taken, so it becomes LOAN2. The second
        // visit then finds its UCA.l with an empty dependency path, the only entry in visits.
        ImportHelper.importSnapshot(pack("package.xml", descriptor("lb", "isSystem=\"true\"", "").replace("LB", "LOAN"), "objects/u.xml", uca).createReader(), true);
        routing.visitByUCAName("LOAN2", "Paid", visitor);
        assertEquals("[[]/UCA.l]", visits.toString());
    }

    /** Project, branch and snapshot of the id; the project's short name is the id in upper case. */
    private static String descriptor(String id, String flags, String dependencies) {
        // Example: id hire gives Project.hire with short name HIRE, Branch.hire named Main, and
        // Snapshot.hire named "V hire".
        return "<package><target><project id=\"Project." + id + "\" name=\"" + id + "\" shortName=\"" + id.toUpperCase() + "\" "
                + flags + "/><branch id=\"Branch." + id + "\" name=\"Main\"/><snapshot id=\"Snapshot." + id + "\" name=\"V " + id
                + "\" acronym=\"" + id + "\" originalCreationDate=\"2026-12-01T10:00:00\"/></target><dependencies>" + dependencies
                + "</dependencies></package>";
    }

    /**
     * Arguments alternate entry name and content. A String is written as UTF-8 and a byte array as
     * is, so a built zip can be nested as an entry.
     */
    private static byte[] zip(Object... entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        for (int i = 0; i < entries.length; i += 2) {
            zip.putNextEntry(new ZipEntry((String) entries[i]));
            zip.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes("UTF-8") : (byte[]) entries[i + 1]);
        }
        zip.close();
        return out.toByteArray();
    }

    private static ExportImportPackage pack(Object... entries) throws Exception {
        // Written to a temporary file deleted when the JVM exits, because ExportImportPackage is
        // built from a file.
        File file = File.createTempFile("package", ".zip");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write(zip(entries));
        out.close();
        return new ExportImportPackage(file);
    }
}
