package com.alvilin.server.core.cache;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Suspends the resets of the server's caches, e.g. while a deployment stores its snapshots: a cache
 * reset meanwhile is done once, when the resets resume.
 */
public final class RepositoryDataCache {
    /**
     * A set, so a cache reset several times while suspended is reset once, in the order first
     * deferred.
     */
    private static final Set<ServerCoreCache<?, ?>> deferred = new LinkedHashSet<ServerCoreCache<?, ?>>();
    /**
     * A nesting count: each suspendResets needs its own resumeResets, and deferred resets run only
     * when the count falls back to zero.
     */
    private static int suspensions;

    private RepositoryDataCache() {
    }

    public static synchronized void suspendResets() {
        suspensions++;
    }

    public static void resumeResets() {
        List<ServerCoreCache<?, ?>> toReset;
        synchronized (RepositoryDataCache.class) {
            if (--suspensions > 0) return;
            // The list is copied and cleared under the lock, and the caches are reset outside it,
            // so no cache's reset runs while holding the class lock.
            toReset = new ArrayList<ServerCoreCache<?, ?>>(deferred);
            deferred.clear();
        }
        for (ServerCoreCache<?, ?> cache : toReset) {
            cache.doResetCache();
        }
    }

    static synchronized boolean deferReset(ServerCoreCache<?, ?> cache) {
        if (suspensions == 0) return false;
        deferred.add(cache);
        return true;
    }
}
