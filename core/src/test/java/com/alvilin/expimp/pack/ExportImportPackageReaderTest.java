/*
 * Tests ExportImportPackageReader on zips built in memory: the package descriptor, the object
 * entries and nested toolkit packages are read. An object that declares a DOCTYPE is refused with
 * a TeamWorksException. The zip helper builds each archive from alternating entry names and
 * contents.
 */
package com.alvilin.expimp.pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alvilin.core.TeamWorksException;
import com.alvilin.schema.teamworks.x700.xpackage.PackageDescriptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jdom.Element;
import org.junit.Test;

public class ExportImportPackageReaderTest {
    @Test
    public void readsTheDescriptorTheObjectsAndTheNestedToolkits() throws Exception {
        // A nested package whose descriptor marks its project as a toolkit.
        byte[] toolkit = zip("package.xml", "<package><target><project id=\"Project.t\" isToolkit=\"true\"/></target></package>");
        // The objects are zipped with b.xml before a.xml, so the read order below does not come
        // from zip order.
        ExportImportPackageReader reader = new ExportImportPackageReader(new ByteArrayInputStream(zip(
                "package.xml", "<package><target><project id=\"Project.p\"/><snapshot id=\"Snapshot.s\""
                        + " originalCreationDate=\"2026-12-01T10:00:00Z\"/></target><dependencies><dependency id=\"ProjectDependency.d\">"
                        + "<snapshot id=\"Snapshot.t\"/><project isSystem=\"true\"/></dependency></dependencies></package>",
                "objects/b.xml", "<UCA id=\"UCA.u\" name=\"Order arrived\"/>",
                "objects/a.xml", "<Participant id=\"Participant.p\" name=\"Managers\"/>",
                "toolkits/t.zip", toolkit)));

        PackageDescriptor descriptor = reader.getDescriptor();
        // The Z-suffixed timestamp is read as a UTC instant, checked in milliseconds.
        assertEquals(1796119200000L, descriptor.getTarget().getSnapshot().getOriginalCreationDate().getTimeInMillis());
        // A dependency with no rank attribute yields a null rank.
        assertNull(descriptor.getDependencies().getDependencyList().get(0).getRank());
        List<Element> objects = reader.getObjects();
        // a.xml comes back first even though it was zipped second.
        assertEquals("Managers", objects.get(0).getAttributeValue("name"));
        assertEquals("UCA", objects.get(1).getName());
        // Each toolkit zip under toolkits/ gets its own reader, with its own descriptor.
        assertEquals(true, reader.getAllToolkitReaders().get(0).getDescriptor().getTarget().getProject().getIsToolkit());
    }

    @Test
    public void anObjectThatDeclaresADoctypeIsRefused() throws Exception {
        // The entity declared in the DOCTYPE would expand into the name attribute.
        ExportImportPackageReader reader = new ExportImportPackageReader(new ByteArrayInputStream(zip(
                "objects/u.xml", "<!DOCTYPE UCA [<!ENTITY n \"Order arrived\">]><UCA id=\"UCA.u\" name=\"&n;\"/>")));
        try {
            reader.getObjects();
            fail();
        } catch (TeamWorksException e) {
            // The refusal message names the DOCTYPE.
            assertTrue(e.getMessage().contains("DOCTYPE"));
        }
    }

    /**
     * Arguments come in pairs of an entry name and its content, which is either a String written
     * as UTF-8 or a byte array written as is. An odd count fails at entries[i + 1].
     */
    static byte[] zip(Object... entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        for (int i = 0; i < entries.length; i += 2) {
            zip.putNextEntry(new ZipEntry((String) entries[i]));
            zip.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes("UTF-8") : (byte[]) entries[i + 1]);
        }
        zip.close();
        return out.toByteArray();
    }
}
