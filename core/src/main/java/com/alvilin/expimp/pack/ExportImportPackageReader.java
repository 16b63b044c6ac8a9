/*
 * Reads a deployment package zip fully into a sorted map of entry names to bytes when it is
 * constructed. After that it serves the descriptor, the nested toolkit packages and the object XML
 * from the map, without touching the stream again. The descriptor and object files are parsed with
 * JDOM on request, and each toolkit zip becomes a new reader over its own bytes. close() empties
 * the map, so afterwards getDescriptor finds no package.xml and the lists come back empty.
 */
package com.alvilin.expimp.pack;

import com.alvilin.core.TeamWorksException;
import com.alvilin.schema.teamworks.x700.xpackage.PackageDescriptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Reads a package zip: its entries are read into memory, in name order, until close().
 */
public class ExportImportPackageReader {
    private static final String DESCRIPTOR = "package.xml";
    private static final String TOOLKITS = "toolkits/";
    private static final String OBJECTS = "objects/";

    /**
     * Keyed by the full entry path. Because this is a TreeMap, the toolkit and object lists come
     * out in name order. A repeated entry name keeps the last content.
     */
    private final Map<String, byte[]> entries = new TreeMap<String, byte[]>();
    /**
     * Parsed lazily by getDescriptor and cached until close().
     */
    private PackageDescriptor descriptor;

    ExportImportPackageReader(InputStream in) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        try {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                // Reads the current entry to its end, where read returns -1. Directories are
                // drained too and then dropped.
                for (int n; (n = zip.read(buffer)) > 0;) {
                    content.write(buffer, 0, n);
                }
                if (!entry.isDirectory()) {
                    entries.put(entry.getName(), content.toByteArray());
                }
            }
        } finally {
            // Closing the ZipInputStream also closes the stream it wraps.
            zip.close();
        }
    }

    public PackageDescriptor getDescriptor() throws TeamWorksException {
        if (descriptor == null) {
            descriptor = new PackageDescriptor(parse(DESCRIPTOR));
        }
        return descriptor;
    }

    /**
     * A reader for each toolkit package under toolkits/.
     */
    public List<ExportImportPackageReader> getAllToolkitReaders() throws TeamWorksException {
        List<ExportImportPackageReader> readers = new ArrayList<ExportImportPackageReader>();
        // Matches by prefix and suffix, so a zip in a subfolder of toolkits/ counts too. Each
        // nested reader holds its own entries and can be asked for its own toolkits.
        for (String name : namesUnder(TOOLKITS, ".zip")) {
            try {
                readers.add(new ExportImportPackageReader(new ByteArrayInputStream(entries.get(name))));
            } catch (IOException e) {
                throw new TeamWorksException("Cannot read the toolkit " + name + ": " + e.getMessage(), e);
            }
        }
        return readers;
    }

    /**
     * The root element of each object file under objects/.
     */
    public List<Element> getObjects() throws TeamWorksException {
        List<Element> objects = new ArrayList<Element>();
        for (String name : namesUnder(OBJECTS, ".xml")) {
            objects.add(parse(name));
        }
        return objects;
    }

    public void close() {
        entries.clear();
        descriptor = null;
    }

    private List<String> namesUnder(String folder, String suffix) {
        List<String> names = new ArrayList<String>();
        for (String name : entries.keySet()) {
            if (name.startsWith(folder) && name.endsWith(suffix)) {
                names.add(name);
            }
        }
        return names;
    }

    private Element parse(String name) throws TeamWorksException {
        byte[] content = entries.get(name);
        if (content == null) {
            throw new TeamWorksException("The package has no " + name);
        }
        try {
            SAXBuilder builder = new SAXBuilder();
            // With DOCTYPE declarations disallowed, a file that carries one fails to build and is
            // reported as not well-formed.
            builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // Detaching the root frees it from its Document, so callers hold only the element.
            return (Element) builder.build(new ByteArrayInputStream(content)).getRootElement().detach();
        } catch (JDOMException e) {
            throw new TeamWorksException("The package's " + name + " is not well-formed XML: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new TeamWorksException("Cannot read the package's " + name + ": " + e.getMessage(), e);
        }
    }
}
