/*
 * Caches, per process app short name, the data needed to route incoming messages: UCAs indexed by
 * id, by name and by scheduled event name, scheduled UCAs, start message events per UCA, and
 * per-UCA durable and non-durable intermediate message events. Public visit methods and getters
 * resolve a ProcessAppInfo or UCAInfo through lazy getters, which build it by walking the
 * versioning context's dependency tree and running JDBC queries, then store it in concurrent maps.
 * The repository flag, set in doInitCache, makes every lookup reload and overwrite its entry
 * instead of reusing it, and doResetCache swaps in empty maps.
 */
package com.alvilin.bpd.runtime.engine.message;

import static com.lombardi.langutil.collections.CollectionsFactory.newArrayList;
import static com.lombardi.langutil.collections.CollectionsFactory.newConcurrentHashMap;
import static com.lombardi.langutil.collections.CollectionsFactory.newHashMap;
import static com.lombardi.langutil.collections.CollectionsFactory.newHashSet;
import static com.alvilin.instrumentation.ProcessServerInstrumentations.msgGetIntermediateEventsPeriod;
import static com.alvilin.instrumentation.ProcessServerInstrumentations.msgGetStartEventsPeriod;
import static com.alvilin.instrumentation.ProcessServerInstrumentations.msgLoadAppInfo;
import static com.alvilin.logger.WLELoggerConstants.WLE_LOGGER;

import com.lombardi.langutil.collections.Pair;
import com.alvilin.client.delegate.EnvironmentServicesDelegateFactory;
import com.alvilin.client.delegate.RuntimeServicesDelegateFactory;
import com.alvilin.client.delegate.common.TWTreeElement;
import com.alvilin.client.delegate.common.UCATreeElement;
import com.alvilin.client.persistence.Project;
import com.alvilin.client.persistence.ProjectFactory;
import com.alvilin.client.persistence.Snapshot;
import com.alvilin.client.persistence.SnapshotFactory;
import com.alvilin.client.persistence.common.DAOHelper;
import com.alvilin.client.persistence.common.DependencyPath;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;
import com.alvilin.client.persistence.common.versioning.ReferenceHelper;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.core.Registry;
import com.alvilin.core.TeamWorksException;
import com.alvilin.core.config.TWConfiguration;
import com.alvilin.server.RegistryConstants;
import com.alvilin.server.core.cache.ServerCoreCache;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public class DefaultMessageRoutingCache extends ServerCoreCache<String, VersioningContext> implements MessageRoutingCache {
    private static Logger logger = Logger.getLogger(WLE_LOGGER, "WLEPIIMessages");
    private static final String CLASS_NAME = DefaultMessageRoutingCache.class.getName();
    /**
     * Short names of the process apps searched by getStartMessageEventsForUCA; null means not
     * loaded yet, and doResetCache sets it back to null.
     */
    private volatile Collection<String> processAppShortNames;
    /**
     * Keyed by process app short name; volatile because doResetCache replaces the whole map rather
     * than clearing it, so readers see either the old or the new map.
     */
    private volatile ConcurrentHashMap<String, ProcessAppInfo> processAppInfo;
    private volatile ConcurrentHashMap<ID<POType.UCA>, UCAInfo> ucaInfo;
    /**
     * Keyed by (short name, snapshot name); an entry may hold the default app info when the named
     * snapshot could not be found.
     */
    private volatile ConcurrentHashMap<Pair<String, String>, ProcessAppInfo> namedSnapshotInfo;
    private final SimpleJdbcTemplate jdbc;
    /**
     * Defaults to false until doInitCache runs, so lookups made before initialisation use cached
     * entries.
     */
    private volatile boolean repository;

    public DefaultMessageRoutingCache() {
        super("DefaultMessageRoutingCache", "defaultMessageRoutingCache_desc");
        this.processAppShortNames = null;

        this.processAppInfo = newConcurrentHashMap();
        this.ucaInfo = newConcurrentHashMap();
        this.namedSnapshotInfo = newConcurrentHashMap();

        // The JDBC template is fetched from the registry once, so the registry must already hold
        // it when this cache is constructed.
        jdbc = (SimpleJdbcTemplate) Registry.getInstance().getObject(RegistryConstants.JDBC_TEMPLATE);
    }

    /**
     * Visits each UCA registered under ucaName in the app's default context, in the order added
     * during the breadth-first walk; the visitor returns true to stop early.
     */
    public void visitByUCAName(String processAppShortName, String ucaName, Visitor visitor) throws TeamWorksException {
        ProcessAppInfo appInfo = getProcessAppInfo(processAppShortName);

        for (Pair<VersioningContext, Reference<POType.UCA>> pair : appInfo.getUcasByName(ucaName)) {
            if (visitor.visit(pair.getFirst(), pair.getSecond())) break;
        }
    }

    /**
     * At most one UCA matches an id, so the visitor's return value is ignored here; nothing is
     * visited when the id is unknown.
     */
    public void visitByUCAID(String processAppShortName, ID<POType.UCA> ucaId, Visitor visitor) throws TeamWorksException {
        ProcessAppInfo appInfo = getProcessAppInfo(processAppShortName);

        Pair<VersioningContext, Reference<POType.UCA>> pair = appInfo.getUcaById(ucaId);
        if (pair != null) visitor.visit(pair.getFirst(), pair.getSecond());
    }

    /**
     * A null or empty snapshotName routes to the default app info; otherwise the named snapshot is
     * used, falling back to the default when that snapshot is not found.
     */
    public void visitByEventName(String processAppShortName, String eventName, String snapshotName, Visitor visitor) throws TeamWorksException {
        ProcessAppInfo appInfo = getProcessAppInfo(processAppShortName, snapshotName);

        for (Pair<VersioningContext, Reference<POType.UCA>> pair : appInfo.getUcasByEventName(eventName)) {
            if (visitor.visit(pair.getFirst(), pair.getSecond())) break;
        }
    }

    /**
     * Visits the UCAs collected in scheduledUCAs, which are added without any id check, so one UCA
     * can be visited more than once.
     */
    public void visitScheduled(String processAppShortName, Visitor visitor) throws TeamWorksException {
        ProcessAppInfo appInfo = getProcessAppInfo(processAppShortName);

        for (Pair<VersioningContext, Reference<POType.UCA>> pair : appInfo.getScheduledUCAs()) {
            if (visitor.visit(pair.getFirst(), pair.getSecond())) break;
        }
    }

    /**
     * Lazily loads and caches the default app info. With the repository flag set, every call
     * reloads and replaces the cached entry. Two threads that miss at the same time may both load;
     * the later put wins.
     */
    private ProcessAppInfo getProcessAppInfo(String shortName) {
        ProcessAppInfo rc = processAppInfo.get(shortName);
        if (isRepository() || rc == null) {
            rc = loadProcessAppInfo(shortName);
            processAppInfo.put(shortName, rc);
        }
        return rc;
    }

    private ProcessAppInfo getProcessAppInfo(String shortName, String snapshotName) {
        // Example: ("APP", "") has length 0 and takes the single-argument path, so it shares the
        // default entry.
        if (snapshotName == null || snapshotName.length() <= 0) return getProcessAppInfo(shortName);
        ProcessAppInfo rc = namedSnapshotInfo.get(Pair.create(shortName,snapshotName));
        // Example: for ("APP", "S1") with no snapshot named S1, the named load returns null, the
        // default info is loaded, and it is stored under ("APP", "S1"). Later calls reuse it until
        // a reset, or reload it on each call in repository mode.
        if (isRepository() || rc == null) {
            rc = loadProcessAppInfo(shortName,snapshotName);
            if (rc == null) {
                rc = loadProcessAppInfo(shortName);
            }
            namedSnapshotInfo.put(Pair.create(shortName,snapshotName),rc);
        }
        return rc;
    }

    /**
     * Resolves the default versioning context for the app and builds its info, timing the whole
     * load with the msgLoadAppInfo instrumentation.
     */
    private ProcessAppInfo loadProcessAppInfo(String shortName) {
        int period = msgLoadAppInfo.begin(shortName);
        try {
            final ProcessAppInfo appInfo = new ProcessAppInfo();
            VersioningContext loadSnapshot = null;
            // In repository mode the context is looked up directly on every call; otherwise it
            // comes from the superclass's keyed cache data, which loadCacheData fills by the same
            // findVCInProject lookup.
            if (isRepository())
                loadSnapshot = SnapshotFactory.getInstance().findVCInProject(shortName);
            else
                loadSnapshot = getCacheData(shortName);
            return loadProcessAppInfo(shortName, appInfo, loadSnapshot);
        } finally {
            // Ending the period in finally keeps begin and end paired even when a load throws.
            msgLoadAppInfo.end(period);
        }
    }

    /**
     * Returns null when the named snapshot does not exist or its lookup throws TeamWorksException
     * (logged as severe); the two-argument getProcessAppInfo treats null as "use the default".
     */
    private ProcessAppInfo loadProcessAppInfo(String shortName, String snapshotName) {
        int period = msgLoadAppInfo.begin(shortName);
        try {
            final ProcessAppInfo appInfo = new ProcessAppInfo();
            Snapshot loadSnapshot = null;
            try {
                loadSnapshot = SnapshotFactory.getInstance().findByNameInProject(shortName,snapshotName);
            } catch (TeamWorksException e) {
                Object[] params = {snapshotName, shortName};
                logger.log(Level.SEVERE, "BPD_NO_SNAPSHOT_FOUND", params);
            }
            if (loadSnapshot == null) return null;
            return loadProcessAppInfo(shortName, appInfo, VersioningContext.forSnapshot(loadSnapshot.getId()));
        } finally {
            msgLoadAppInfo.end(period);
        }
    }

    /**
     * Fills appInfo in two passes: first every UCA element reachable from loadContext, then the
     * start message events of every snapshot context along the dependency tree. A null context is
     * logged and yields an empty info, which the callers still cache.
     */
    private ProcessAppInfo loadProcessAppInfo(String shortName, final ProcessAppInfo appInfo, final VersioningContext loadContext) {
        if (loadContext != null) {
            // Each UCA is recorded with the root context and its dependency path from the root, so
            // the reference can be resolved from the root context even if the UCA lives in a
            // dependency.
            ReferenceHelper.breadthFirstSearch(loadContext, POType.UCA, new ReferenceHelper.ElementPredicate<POType.UCA>() {
                public boolean visit(DependencyPath pathFromRoot, TWTreeElement<POType.UCA> ucaElement) {
                    appInfo.add(loadContext, pathFromRoot, (UCATreeElement) ucaElement);
                    return false;
                }
            });

            // Start events are queried per visited context's snapshot id but tagged with the root
            // loadContext and the path, matching how the UCA references are built above.
            ReferenceHelper.breadthFirstVisit(loadContext, new ReferenceHelper.ContextPredicate() {
                public boolean visit(DependencyPath path, VersioningContext context) {
                    loadStartMessageEvents(appInfo, loadContext, path, context.getSnapshotId());
                    return false;
                }
            });
        } else {
            Object[] params = {shortName};
            logger.log(Level.SEVERE, "BPD_NULL_VERSION_CONTEXT_PASSED", params);
        }
        return appInfo;
    }

    /**
     * Per-UCA intermediate event info; note the reload-on-repository check here comes after the
     * null check, with the same effect as in getProcessAppInfo.
     */
    private UCAInfo getUCAInfo(ID<POType.UCA> ucaId) throws TeamWorksException {
        UCAInfo rc = ucaInfo.get(ucaId);
        if (rc == null || isRepository()) {
            rc = loadUCAInfo(ucaId);
            ucaInfo.put(ucaId, rc);
        }
        return rc;
    }

    /**
     * Runs the configured intermediate-message query for one UCA and sorts the rows into durable
     * and non-durable lists. Rows come back as event id, flow object id, correlation parameter id
     * and durable flag. An empty result gives two empty lists.
     */
    private UCAInfo loadUCAInfo(ID<POType.UCA> ucaId) throws TeamWorksException {
        final List<UCAEventInfo> durableIntermediateMessageEvents = newArrayList();
        final List<UCAEventInfo> nonDurableIntermediateMessageEvents = newArrayList();
        int period = msgGetIntermediateEventsPeriod.begin();
        try {
            jdbc.getJdbcOperations().query(TWConfiguration.getInstance().getServer().getBpdEngine().getFindIntermediateMessagesForUcaQuery(), new Object[] { ID.getUUID(ucaId) }, new ResultSetExtractor() {
                public Object extractData(ResultSet rs) throws SQLException, DataAccessException {
                    while (rs.next()) {
                        ID<POType.BpdEvent> eventId = ID.get(POType.BpdEvent, rs.getString(1));
                        String flowObjectId = rs.getString(2);
                        ID<POType.ProcessParameter> correlationParameterId = ID.get(POType.ProcessParameter, rs.getString(3));
                        // The fourth column is a character flag; a row whose flag converts to true
                        // goes to the durable list, any other to the non-durable list.
                        boolean durable = DAOHelper.charToBoolean(rs.getString(4));
                        UCAEventInfo info = new UCAEventInfo(eventId, flowObjectId, correlationParameterId);
                        if (durable) durableIntermediateMessageEvents.add(info);
                        else nonDurableIntermediateMessageEvents.add(info);
                    }
                    return null;
                }
            });
        } finally {
            msgGetIntermediateEventsPeriod.end(period);
        }
        // UCAInfo wraps both lists unmodifiably, so cached results cannot be changed through the
        // getters.
        return new UCAInfo(durableIntermediateMessageEvents, nonDurableIntermediateMessageEvents);
    }

    /**
     * Queries start message events for one snapshot. Each row gives the event id, the UCA id it
     * belongs to, the BPD id, the flow object id and the correlation parameter id, and is added to
     * appInfo under that UCA id.
     */
    private void loadStartMessageEvents(final ProcessAppInfo appInfo, final VersioningContext rootContext, final DependencyPath depPath, final ID<POType.Snapshot> snapshotId) {
        int period = msgGetStartEventsPeriod.begin();
        try {
            jdbc.getJdbcOperations().query(TWConfiguration.getInstance().getServer().getBpdEngine().getFindStartMessagesForSnapshotQuery(), new Object[] { ID.getUUID(snapshotId) }, new ResultSetExtractor() {
                public Object extractData(ResultSet rs) throws SQLException, DataAccessException {
                    while (rs.next()) {
                        ID<POType.BpdEvent> eventId = ID.get(POType.BpdEvent, rs.getString(1));
                        ID<POType.UCA> ucaId = ID.get(POType.UCA, rs.getString(2));
                        ID<POType.BPD> bpdId = ID.get(POType.BPD, rs.getString(3));
                        String flowObjectId = rs.getString(4);
                        ID<POType.ProcessParameter> correlationParameterId = ID.get(POType.ProcessParameter, rs.getString(5));
                        UCAStartEventInfo info = new UCAStartEventInfo(eventId, rootContext, depPath, bpdId, flowObjectId, correlationParameterId);
                        appInfo.add(ucaId, info);
                    }
                    return null;
                }
            });
        } finally {
            msgGetStartEventsPeriod.end(period);
        }
    }

    /**
     * Collects start events for the UCA from the default info of every known process app, so the
     * result can span several apps; each app is loaded on first use.
     */
    public List<UCAStartEventInfo> getStartMessageEventsForUCA(ID<POType.UCA> ucaId) throws TeamWorksException {
        List<UCAStartEventInfo> startMessageEvents = newArrayList();
        Collection<String> processAppShortNames = getProcessAppShortNames();
        for (String shortName : processAppShortNames) {
            ProcessAppInfo appInfo = getProcessAppInfo(shortName);
            startMessageEvents.addAll(appInfo.getStartMessageEventsForUCA(ucaId));
        }
        return startMessageEvents;
    }

    private Collection<String> getProcessAppShortNames() throws TeamWorksException {
        // In repository mode the project list is read again on every call.
        if (isRepository() || processAppShortNames == null) processAppShortNames = loadProcessAppShortNames();
        return processAppShortNames;
    }

    /**
     * Keeps projects that are neither toolkits nor archived and have a non-empty short name; a Set
     * drops duplicate short names.
     */
    private Collection<String> loadProcessAppShortNames() throws TeamWorksException {
        Set<String> rc = newHashSet();
        for (Project proj : ProjectFactory.getInstance().findAll()) {
            if (!proj.getIsToolkit() && !proj.getIsArchived()) {
                if (proj.getShortName() != null && proj.getShortName().length() > 0)
                    rc.add(proj.getShortName());
            }
        }
        return rc;
    }

    /**
     * Loads and caches the UCA's intermediate events on first call; the list is unmodifiable.
     */
    public List<UCAEventInfo> getDurableIntermediateEventsForUCA(ID<POType.UCA> ucaId) throws TeamWorksException {
        return getUCAInfo(ucaId).getDurableIntermediateMessageEvents();
    }

    public List<UCAEventInfo> getNonDurableIntermediateEventsForUCA(ID<POType.UCA> ucaId) throws TeamWorksException {
        return getUCAInfo(ucaId).getNonDurableIntermediateMessageEvents();
    }

    /**
     * Backs the superclass cache: a key is a process app short name, resolved to its project's
     * versioning context.
     */
    @Override
    public VersioningContext loadCacheData(String cacheName, String key) {
        return SnapshotFactory.getInstance().findVCInProject(key);
    }

    @Override
    protected synchronized void doResetCache() {
        super.doResetCache();
        this.processAppShortNames = null;
        this.processAppInfo = newConcurrentHashMap();
        this.ucaInfo = newConcurrentHashMap();
        this.namedSnapshotInfo = newConcurrentHashMap();
    }

    /**
     * Decides once, at initialisation, whether this server is a repository.
     */
    @Override
    protected synchronized void doInitCache() {
        super.doInitCache();
        // If the environment delegate throws, the exception is swallowed and the cache runs in
        // repository mode, reloading on every lookup.
        boolean isRepository = true;
        try {
            isRepository = EnvironmentServicesDelegateFactory.getInstance().newInstance().isRepository();
        } catch (TeamWorksException e) {
        }
        this.repository = isRepository;
    }

    private boolean isRepository() {
        return repository;
    }

    /**
     * Routing indexes for one app and context. Instances are filled only by the add methods during
     * loadProcessAppInfo, before being stored in the concurrent maps, and are only read
     * afterwards, so plain HashMaps are used.
     */
    private static class ProcessAppInfo {
        private Map<ID<POType.UCA>,Pair<VersioningContext,Reference<POType.UCA>>> ucaById = newHashMap();
        private Map<String,Collection<Pair<VersioningContext,Reference<POType.UCA>>>> ucasByName = newHashMap();
        private Map<String,Collection<Pair<VersioningContext,Reference<POType.UCA>>>> ucasByEventName = newHashMap();
        private Map<ID<POType.UCA>,Collection<UCAStartEventInfo>> startEventsByUCA = newHashMap();
        private Collection<Pair<VersioningContext,Reference<POType.UCA>>> scheduledUCAs = newArrayList();

        /**
         * Skips UCAs that isUCAFavoriteEnabled reports as disabled for the context's snapshot; if
         * that check throws, the error is logged and the UCA is still added.
         */
        private void add(VersioningContext context, DependencyPath path, UCATreeElement element) {
            try {
                if (!RuntimeServicesDelegateFactory.getInstance().newInstance().isUCAFavoriteEnabled(element.getId(), context.getSnapshotId())) return;
            } catch (TeamWorksException e) {
                Object[] params = {element.getName()};
                logger.log(Level.SEVERE, "BPD_ERROR_CHECKING_RUNTIME_ENABLEMENT_FOR_UCA", params);
            }
            // The first occurrence of an id wins, so with the breadth-first walk the entry reached
            // earliest keeps its context and path.
            if (!ucaById.containsKey(element.getId())) ucaById.put(element.getId(),createPair(context,path,element));

            Collection<Pair<VersioningContext,Reference<POType.UCA>>> ucasForName = ucasByName.get(element.getName());
            if (ucasForName == null) {
                ucasForName = newArrayList();
                ucasByName.put(element.getName(),ucasForName);
            }
            // Names can be shared by several UCAs, so the list is kept but the same id is not
            // added twice.
            if (!containsId(ucasForName,element.getId())) ucasForName.add(createPair(context, path, element));

            String schedEventName = element.getSchedEventName();
            // Only UCAs with a non-empty scheduled event name are indexed for visitByEventName.
            if (schedEventName != null && schedEventName.length() > 0) {
                Collection<Pair<VersioningContext,Reference<POType.UCA>>> ucasForEventName = ucasByEventName.get(schedEventName);
                if (ucasForEventName == null) {
                    ucasForEventName = newArrayList();
                    ucasByEventName.put(schedEventName,ucasForEventName);
                }
                if (!containsId(ucasForEventName, element.getId())) ucasForEventName.add(createPair(context, path, element));
            }
            // Every UCA whose schedule type is not 2 goes into scheduledUCAs; there is no
            // duplicate check here, unlike the indexes above.
            if (2 != element.getSchedType().intValue()) {
                scheduledUCAs.add(createPair(context, path, element));
            }
        }

        /**
         * Appends without a duplicate check; one UCA may get several start events, one per
         * matching row.
         */
        private void add(ID<POType.UCA> ucaId, UCAStartEventInfo startEventInfo) {
            Collection<UCAStartEventInfo> startEvents = startEventsByUCA.get(ucaId);
            if (startEvents == null) {
                startEvents = newArrayList();
                startEventsByUCA.put(ucaId,startEvents);
            }
            startEvents.add(startEventInfo);
        }

        /**
         * Linear scan comparing target ids of the references; fine for the short per-name lists.
         */
        private boolean containsId(Collection<Pair<VersioningContext,Reference<POType.UCA>>> pairs, ID<POType.UCA> ucaId) {
            for (Pair<VersioningContext,Reference<POType.UCA>> pair : pairs) {
                if (ucaId.equals(Reference.getTargetId(pair.getSecond()))) return true;
            }
            return false;
        }

        /**
         * Each call builds a fresh Reference from the path and element id, so equality is checked
         * by id through containsId, not by pair identity.
         */
        private Pair<VersioningContext,Reference<POType.UCA>> createPair(VersioningContext context, DependencyPath path, TWTreeElement<POType.UCA> element) {
            return new Pair<VersioningContext,Reference<POType.UCA>>(context, new Reference<POType.UCA>(path, element.getId()));
        }

        public Pair<VersioningContext,Reference<POType.UCA>> getUcaById(ID<POType.UCA> ucaId) {
            return ucaById.get(ucaId);
        }

        public Collection<Pair<VersioningContext,Reference<POType.UCA>>> getUcasByName(String name) {
            Collection<Pair<VersioningContext,Reference<POType.UCA>>> rc = ucasByName.get(name);
            // Missing names give an empty immutable set instead of null, so callers can iterate
            // directly.
            if (rc == null) rc = Collections.emptySet();
            return rc;
        }

        public Collection<Pair<VersioningContext,Reference<POType.UCA>>> getUcasByEventName(String eventName) {
            Collection<Pair<VersioningContext,Reference<POType.UCA>>> rc = ucasByEventName.get(eventName);
            if (rc == null) rc = Collections.emptySet();
            return rc;
        }

        /**
         * Returns an empty set for UCAs with no recorded start events.
         */
        public Collection<UCAStartEventInfo> getStartMessageEventsForUCA(ID<POType.UCA> ucaId) {
            Collection<UCAStartEventInfo> rc = startEventsByUCA.get(ucaId);
            if (rc == null) rc = Collections.emptySet();
            return rc;
        }

        /**
         * Returns the internal collection itself, not a copy.
         */
        public Collection<Pair<VersioningContext,Reference<POType.UCA>>> getScheduledUCAs() {
            return scheduledUCAs;
        }
    }

    /**
     * Immutable holder of one UCA's intermediate message events, split by durability.
     */
    private static class UCAInfo {
        private final List<UCAEventInfo> durableIntermediateMessageEvents;
        private final List<UCAEventInfo> nonDurableIntermediateMessageEvents;

        public UCAInfo(List<UCAEventInfo> durableIntermediateMessageEvents, List<UCAEventInfo> nonDurableIntermediateMessageEvents) {
            // Wrapping, not copying: the lists built in loadUCAInfo are not touched after
            // construction.
            this.durableIntermediateMessageEvents = Collections.unmodifiableList(durableIntermediateMessageEvents);
            this.nonDurableIntermediateMessageEvents = Collections.unmodifiableList(nonDurableIntermediateMessageEvents);
        }

        public List<UCAEventInfo> getDurableIntermediateMessageEvents() {
            return durableIntermediateMessageEvents;
        }

        public List<UCAEventInfo> getNonDurableIntermediateMessageEvents() {
            return nonDurableIntermediateMessageEvents;
        }
    }
}
