/*
 * Caches versioned persistent objects keyed by their version summary id, reachable by two routes.
 * One route goes from a snapshot and object ID through a shared lookup taken from the registry.
 * The other goes from a snapshot and name through a map held in this cache. Both local maps are
 * FIFO caches of the same capacity under one read-write lock. putPO records both mappings before
 * it stores the object, and a name hit in getPO rewrites the name entry. Any Throwable inside a
 * locked section is logged and rethrown as a TeamWorksRuntimeException.
 */
package com.alvilin.client.persistence.cache;

import com.lombardi.java.util.concurrent.locks.ReentrantReadWriteLock;
import com.lombardi.langutil.collections.Pair;
import com.alvilin.client.RegistryConstants;
import com.alvilin.client.persistence.common.AbstractPO;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POBehavior;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.mixin.NamedPO;
import com.alvilin.client.persistence.common.mixin.VersionedPO;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.core.Registry;
import com.alvilin.core.TWUUID;
import com.alvilin.core.TeamWorksRuntimeException;
import com.alvilin.core.config.TWConfiguration;
import com.alvilin.logger.WLELoggerConstants;
import com.alvilin.utility.WLELoggerUtils;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.logging.Logger;

public class VersionedPOCache<T extends POType.WithUUID<T>, P extends AbstractPO<T> & VersionedPO> {
    private static Logger logger = Logger.getLogger(WLELoggerConstants.WLE_LOGGER, "WLEPIIMessages");
    private static final String CLASS_NAME = VersionedPOCache.class.getName();

    /**
     * Holder idiom: the configured default size is read on the first use of the default, not when
     * VersionedPOCache itself loads.
     */
    private static class LazyLoadedObjectHolder {
        private static final int DEFAULT_MAX_OBJECTS_IN_CACHE = TWConfiguration.getInstance().getCommon().getDefaultVersionedPoCacheSize();
    }

    /**
     * One lookup serves every cache instance. Its ID-to-version-summary entries live outside this
     * class, so reset leaves them in place.
     */
    private static final VersionSummaryIdLookup versionSummaryIdLookup = (VersionSummaryIdLookup) Registry.getInstance()
            .getObject(RegistryConstants.VERSION_SUMMARY_ID_LOOKUP);

    /**
     * A non-fair lock that guards both local maps. Calls to the shared lookup happen outside it.
     */
    private ReadWriteLock rwLock = new ReentrantReadWriteLock(false);
    /**
     * Version summary id to cached object; the only place objects are held.
     */
    private Map<TWUUID, P> poForVersionSummaryId;
    /**
     * Snapshot id and name pair to version summary id, which is then resolved through
     * poForVersionSummaryId.
     */
    private Map<Pair<ID<POType.Snapshot>, String>, TWUUID> poVersionSummaryIdForName;

    protected VersionedPOCache(int maxObjectsInCache) {
        // Both maps get the same capacity, so name entries and objects are evicted under the same
        // limit.
        poForVersionSummaryId = FIFOCache.createFIFOCache(maxObjectsInCache, false);
        poVersionSummaryIdForName = FIFOCache.createFIFOCache(maxObjectsInCache, false);
    }

    public static <T extends POType.WithUUID<T>, P extends AbstractPO<T> & VersionedPO> VersionedPOCache<T, P> createPOFactoryCache() {
        return new VersionedPOCache<T, P>(LazyLoadedObjectHolder.DEFAULT_MAX_OBJECTS_IN_CACHE);
    }

    public static <T extends POType.WithUUID<T>, P extends AbstractPO<T> & VersionedPO> VersionedPOCache<T, P> createPOFactoryCache(
            int maxObjectsInCache) {
        // Zero or negative sizes fall back to the configured default, so createPOFactoryCache(0)
        // and createPOFactoryCache(-5) behave like the no-argument form.
        maxObjectsInCache = (maxObjectsInCache > 0) ? maxObjectsInCache : LazyLoadedObjectHolder.DEFAULT_MAX_OBJECTS_IN_CACHE;
        return new VersionedPOCache<T, P>(maxObjectsInCache);
    }

    public P getPO(final VersioningContext context, final ID<T> id) {
        P po = null;
        // When the shared lookup has no entry, the lock is never taken and null is returned. A
        // mapping whose object was evicted also gives null.
        TWUUID versionSummaryId = (TWUUID) versionSummaryIdLookup.lookup(new Pair<ID<POType.Snapshot>, ID<T>>(context.getSnapshotId(), id));
        if (versionSummaryId != null) {
            rwLock.readLock().lock();
            try {
                po = poForVersionSummaryId.get(versionSummaryId);
            } catch (Throwable e) {
                Object[] params = {e.getMessage()};
                WLELoggerUtils.logError(logger, "exception.no.data", params, e);
                throw TeamWorksRuntimeException.asTeamWorksRuntimeException(e);
            } finally {
                rwLock.readLock().unlock();
            }
        }
        return po;
    }

    public P getPO(final VersioningContext context, final String name) {
        P po = null;
        // Takes and releases its own read lock before the object read locks again, so the two
        // reads are not atomic together.
        TWUUID versionSummaryId = getVersionSummaryId(context.getSnapshotId(), name);
        if (versionSummaryId != null) {
            rwLock.readLock().lock();
            try {
                po = poForVersionSummaryId.get(versionSummaryId);
            } catch (Throwable e) {
                Object[] params = {e.getMessage()};
                WLELoggerUtils.logError(logger, "exception.no.data", params, e);
                throw TeamWorksRuntimeException.asTeamWorksRuntimeException(e);
            } finally {
                rwLock.readLock().unlock();
            }

            // Re-store the name mapping using the version summary id of the cached PO
            if (po != null) {
                // Runs after the read lock is released, because it takes the write lock on its
                // own.
                setVersionSummaryId(context.getSnapshotId(), name, po.getVersionSummaryId());
            }
        }
        return po;
    }

    public void putPO(final VersioningContext context, final P po, final boolean includeName) {
        // The object is flagged as cached before any mapping to it is published.
        po.setFromCache(true);
        // Order is ID mapping, then name mapping, then object. A reader that arrives between these
        // steps can find a mapping with no object yet and gets null.
        versionSummaryIdLookup.add(new Pair<ID<POType.Snapshot>, ID<T>>(context.getSnapshotId(), po.getId()),
                po.getVersionSummaryId());
        if (includeName) {
            // With includeName true the object must implement NamedPO, or this cast throws
            // ClassCastException.
            setVersionSummaryId(context.getSnapshotId(), ((NamedPO) po).getName(), po.getVersionSummaryId());
        }
        rwLock.writeLock().lock();
        try {
            poForVersionSummaryId.put(po.getVersionSummaryId(), po);
        } catch (Throwable e) {
            Object[] params = {e.getMessage()};
            WLELoggerUtils.logError(logger, "exception.no.data", params, e);
            throw TeamWorksRuntimeException.asTeamWorksRuntimeException(e);
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * Stores each object separately, with its own lock acquisitions. If one fails partway, the
     * earlier objects stay cached.
     */
    public void putPOs(VersioningContext context, Collection<P> pos, boolean includeName) {
        for (P obj : pos) {
            putPO(context, obj, includeName);
        }
    }

    // Intentionally a no-op.
    public void removePO(final VersioningContext context, final ID<T> id) {
    }

    // Intentionally a no-op.
    public void removePOs(VersioningContext context, Collection<ID<T>> ids) {
    }

    public int getSize() {
        rwLock.readLock().lock();
        try {
            // Counts cached objects only, not name entries.
            return poForVersionSummaryId.size();
        } catch (Throwable e) {
            Object[] params = {e.getMessage()};
            WLELoggerUtils.logError(logger, "exception.no.data", params, e);
            throw TeamWorksRuntimeException.asTeamWorksRuntimeException(e);
        } finally {
            rwLock.readLock().unlock();
        }
    }

    public void reset() {
        rwLock.writeLock().lock();
        try {
            // Clears both local maps under a single write lock. Entries in the shared lookup
            // remain and turn into misses until their objects are put again.
            poVersionSummaryIdForName.clear();
            poForVersionSummaryId.clear();
        } catch (Throwable e) {
            Object[] params = {e.getMessage()};
            WLELoggerUtils.logError(logger, "exception.no.data", params, e);
            throw TeamWorksRuntimeException.asTeamWorksRuntimeException(e);
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    public boolean canUseCache(VersioningContext context) {
        // True only for snapshot contexts while caching is globally enabled. The other methods
        // here do not check this, so callers must.
        return POBehavior.isCacheEnabled() && context.getType() == VersioningContext.Type.Snapshot;
    }

    protected TWUUID getVersionSummaryId(ID<POType.Snapshot> snapshotId, String name) {
        rwLock.readLock().lock();
        try {
            // Returns null when no name mapping exists for the pair.
            return poVersionSummaryIdForName.get(new Pair<ID<POType.Snapshot>, String>(snapshotId, name));
        } catch (Throwable e) {
            Object[] params = {e.getMessage()};
            WLELoggerUtils.logError(logger, "exception.no.data", params, e);
            throw TeamWorksRuntimeException.asTeamWorksRuntimeException(e);
        } finally {
            rwLock.readLock().unlock();
        }
    }

    protected void setVersionSummaryId(ID<POType.Snapshot> snapshotId, String name, TWUUID versionSummaryId) {
        rwLock.writeLock().lock();
        try {
            poVersionSummaryIdForName.put(new Pair<ID<POType.Snapshot>, String>(snapshotId, name), versionSummaryId);
        } catch (Throwable e) {
            Object[] params = {e.getMessage()};
            WLELoggerUtils.logError(logger, "exception.no.data", params, e);
            throw TeamWorksRuntimeException.asTeamWorksRuntimeException(e);
        } finally {
            rwLock.writeLock().unlock();
        }
    }
}
