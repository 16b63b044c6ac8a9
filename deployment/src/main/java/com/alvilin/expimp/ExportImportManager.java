package com.alvilin.expimp;

import com.alvilin.bpd.runtime.engine.message.DefaultMessageRoutingCache;
import com.alvilin.client.persistence.BPDTransferDataHelper;
import com.alvilin.client.persistence.BPDTransferDataHelperFactory;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.core.Registry;
import com.alvilin.expimp.pack.ExportImportPackageReader;
import com.alvilin.server.PsRegistryConstants;
import com.alvilin.server.ejb.persistence.versioning.MutableSnapshotContext;
import com.alvilin.server.ejb.persistence.versioning.VersionedAccess;

import org.jdom.Element;

/**
 * Imports the objects of a package into a snapshot's contents.
 */
public class ExportImportManager {
    /**
     * Id of the import this manager belongs to; every ImportResult it creates carries it.
     */
    private final String importId;

    private ExportImportManager(String importId) {
        this.importId = importId;
    }

    public static ExportImportManager getManagerForImport(VersioningContext context, String importId) {
        return new ExportImportManager(importId);
    }

    /**
     * Stores each object element of the package, by its type, id and name, in the snapshot of the context; a BPD
     * through its factory, which also records its message events. The routing cache is then reset (once resets
     * resume, while RepositoryDataCache suspends them).
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public ImportResult importModel(VersioningContext context, ExportImportPackageReader reader) throws Exception {
        MutableSnapshotContext contents = VersionedAccess.get().getSnapshotContext(context.getSnapshotId());
        ImportResult result = new ImportResult(importId, context);
        // Objects are stored one at a time in package order. The routing cache is reset only after
        // the loop, once the message events of every imported BPD are written.
        for (Element element : reader.getObjects()) {
            // An element's name is its type's name. The cast means only types with a UUID can be
            // imported.
            POType.WithUUID type = (POType.WithUUID) POType.forName(element.getName());
            String name = element.getAttributeValue("name");
            // The id attribute holds an external id string, which is parsed and cast to the
            // element's type.
            ID id = type.cast(ID.fromExternalString(element.getAttributeValue("id")));
            if (type == POType.BPD) {
                BPDTransferDataHelperFactory.getInstance().save(context, new BPDTransferDataHelper(element));
            } else {
                contents.put(type, id, name, element);
            }
            // Each object is listed in the result by type and name, BPDs included.
            result.add(type, name);
        }
        ((DefaultMessageRoutingCache) Registry.getInstance().getObject(PsRegistryConstants.MESSAGE_ROUTING_CACHE)).resetCache();
        return result;
    }
}
