/*
 * Stores BPDs as objects in a snapshot's mutable contents, keeps them in a VersionedPOCache for
 * contexts that allow caching, and mirrors their message events as rows of LSW_BPD_EVENT. save
 * writes the contents first, then tells the BPD its version summary id, then rewrites its event
 * rows, and only then caches it. Lookups by id and by name try the cache before the contents and
 * fill the cache on a miss, while findAll and findByGuid always read the contents. remove deletes
 * the object and its event rows and empties the whole cache. Any context without a snapshot id is
 * rejected.
 */
package com.alvilin.client.persistence;

import com.alvilin.bpd.component.flowcomponent.event.model.BPDEvent;
import com.alvilin.bpd.model.runtime.BPDFlowObject;
import com.alvilin.client.persistence.cache.VersionedPOCache;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.core.Registry;
import com.alvilin.core.TeamWorksException;
import com.alvilin.server.RegistryConstants;
import com.alvilin.server.ejb.persistence.versioning.MutableSnapshotContext;
import com.alvilin.server.ejb.persistence.versioning.POVersionSummary;
import com.alvilin.server.ejb.persistence.versioning.VersionedAccess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

/**
 * Keeps the BPDs in the contents of their snapshots, cached in a VersionedPOCache, and their message events
 * in LSW_BPD_EVENT.
 */
public class BPDTransferDataHelperFactory {
    /**
     * Used both before rewriting a BPD's rows and when removing the BPD, so no rows from an
     * earlier save are left behind.
     */
    private static final String DELETE_EVENTS = "DELETE FROM LSW_BPD_EVENT WHERE SNAPSHOT_ID = ? AND BPD_ID = ?";
    /**
     * EVENT_ID is the BPD's UUID and the flow object id joined by a colon, for example
     * hire:applied.
     */
    private static final String INSERT_EVENT = "INSERT INTO LSW_BPD_EVENT (EVENT_ID, SNAPSHOT_ID, BPD_ID, FLOW_OBJECT_ID, "
            + "UCA_ID, CORRELATION_PARAM_ID, IS_START, IS_DURABLE) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
    private static final BPDTransferDataHelperFactory instance = new BPDTransferDataHelperFactory();

    /**
     * One cache for every caller of the singleton; its entries are kept per snapshot.
     */
    private final VersionedPOCache<POType.BPD, BPDTransferDataHelper> cache = VersionedPOCache.createPOFactoryCache();

    public static BPDTransferDataHelperFactory getInstance() {
        return instance;
    }

    /**
     * The new BPD has an empty BPD root element and stays unstored until it is passed to save.
     */
    public BPDTransferDataHelper createBusinessProcessDiagram() {
        return new BPDTransferDataHelper(new Element("BPD"));
    }

    public void save(VersioningContext context, BPDTransferDataHelper bpd) throws TeamWorksException {
        // Must come first, because the returned summary carries the version summary id the BPD is
        // then given; if this throws, no event rows are touched and nothing is cached.
        POVersionSummary summary = contents(context).put(POType.BPD, bpd.getId(), bpd.getName(), bpd);
        bpd.stored(context, summary.getVersionSummaryId());
        saveMessageEvents(context, bpd);
        // Caching comes last, so only a BPD that has been stored is put in the cache.
        if (cache.canUseCache(context)) {
            cache.putPO(context, bpd, true);
        }
    }

    /**
     * A cache hit returns at once; otherwise the BPD is read from the contents and, when caching
     * is in use, put in the cache.
     */
    public BPDTransferDataHelper findByPrimaryKey(VersioningContext context, ID<POType.BPD> id, boolean useCache)
            throws TeamWorksException {
        boolean cached = useCache && cache.canUseCache(context);
        BPDTransferDataHelper bpd = cached ? cache.getPO(context, id) : null;
        if (bpd == null) {
            POVersionSummary summary = contents(context).getPOVersionSummary(id);
            // A BPD missing from the snapshot is an error here, whereas findByName returns null.
            if (summary == null) {
                throw new TeamWorksException("The BPD " + id + " is not in " + context);
            }
            // The stored object must be a BPDTransferDataHelper, or the cast throws
            // ClassCastException.
            bpd = (BPDTransferDataHelper) summary.getPO();
            if (cached) {
                cache.putPO(context, bpd, true);
            }
        }
        return bpd;
    }

    /** The stored BPD itself, not a cached one. */
    public BPDTransferDataHelper findByPrimaryKeyToModify(VersioningContext context, ID<POType.BPD> id) throws TeamWorksException {
        // With useCache false, the cache is neither read nor filled.
        return findByPrimaryKey(context, id, false);
    }

    public BPDTransferDataHelper findByName(VersioningContext context, String name) throws TeamWorksException {
        boolean cached = cache.canUseCache(context);
        // name must not be null, because it is compared with name.equals.
        BPDTransferDataHelper bpd = cached ? cache.getPO(context, name) : null;
        if (bpd != null && name.equals(bpd.getName())) { // a renamed BPD is still cached under its old name
            return bpd;
        }
        // A miss or a stale hit falls back to scanning every BPD in the snapshot; if names repeat,
        // the first BPD in the contents' order wins and is cached.
        for (BPDTransferDataHelper each : findAll(context)) {
            if (name.equals(each.getName())) {
                if (cached) {
                    cache.putPO(context, each, true);
                }
                return each;
            }
        }
        // No match gives null rather than an exception.
        return null;
    }

    /**
     * Scans the contents without the cache and returns the first BPD whose diagram has the guid.
     */
    public BPDTransferDataHelper findByGuid(VersioningContext context, String guid) throws TeamWorksException {
        for (BPDTransferDataHelper bpd : findAll(context)) {
            if (guid.equals(bpd.getDiagram().getGuid())) {
                return bpd;
            }
        }
        throw new TeamWorksException("No BPD with the GUID " + guid + " is in " + context);
    }

    /**
     * Builds a new list on each call, from the contents only.
     */
    public Collection<BPDTransferDataHelper> findAll(VersioningContext context) throws TeamWorksException {
        List<BPDTransferDataHelper> bpds = new ArrayList<BPDTransferDataHelper>();
        for (POVersionSummary summary : contents(context).getPOVersionSummaries(POType.BPD)) {
            bpds.add((BPDTransferDataHelper) summary.getPO());
        }
        return bpds;
    }

    @SuppressWarnings("rawtypes")
    public void remove(VersioningContext context, ID<POType.BPD> id) throws TeamWorksException {
        contents(context).delete(Collections.<ID>singletonList(id));
        // The BPD's message event rows go with it.
        jdbc().update(DELETE_EVENTS, ID.getUUID(context.getSnapshotId()), ID.getUUID(id));
        // The cache does not forget single objects, so nothing may hand out the removed BPD again.
        cache.reset();
    }

    public void resetPoCache() {
        cache.reset();
    }

    private MutableSnapshotContext contents(VersioningContext context) throws TeamWorksException {
        // A context without a snapshot id has no contents that could hold BPDs.
        if (context.getSnapshotId() == null) {
            throw new TeamWorksException("BPDs are kept in snapshots, not in " + context);
        }
        return VersionedAccess.get().getSnapshotContext(context.getSnapshotId());
    }

    /** Replaces the BPD's rows: one per start or intermediate event with a message trigger. */
    private void saveMessageEvents(VersioningContext context, BPDTransferDataHelper bpd) {
        String snapshotId = ID.getUUID(context.getSnapshotId());
        String bpdId = ID.getUUID(bpd.getId());
        SimpleJdbcTemplate jdbc = jdbc();
        jdbc.update(DELETE_EVENTS, snapshotId, bpdId);
        for (BPDFlowObject flowObject : bpd.getDiagram().getFlowObjects()) {
            if (flowObject.getComponent() instanceof BPDEvent) {
                BPDEvent event = (BPDEvent) flowObject.getComponent();
                // Only events that have a message UCA and an event type of 1 or 3 get a row;
                // IS_START is T for type 1 and F for type 3.
                if (event.getMessageUca() != null && (event.getEventType() == 1 || event.getEventType() == 3)) {
                    String flowObjectId = flowObject.getBpmnId().getObjectId();
                    // The values follow INSERT_EVENT's column order; the UCA column holds the UUID
                    // of the reference's target.
                    jdbc.update(INSERT_EVENT, bpdId + ":" + flowObjectId, snapshotId, bpdId, flowObjectId,
                            ID.getUUID(Reference.getTargetId(event.getMessageUca())),
                            ID.getUUID(event.getCorrelationParameterId()), event.getEventType() == 1 ? "T" : "F",
                            event.isDurable() ? "T" : "F");
                }
            }
        }
    }

    /**
     * Looked up in the registry on each call rather than held in a field.
     */
    private static SimpleJdbcTemplate jdbc() {
        return (SimpleJdbcTemplate) Registry.getInstance().getObject(RegistryConstants.JDBC_TEMPLATE);
    }
}
