package com.alvilin.server.core.cache;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The resets of the caches of repository data. While resets are suspended (during an import), each reset asked
 * for runs once, when the last suspension ends.
 */
public final class RepositoryDataCache {
    private static final Set<Runnable> pending = new LinkedHashSet<Runnable>();
    private static int suspensions;

    private RepositoryDataCache() {
    }

    public static synchronized void suspendResets() {
        suspensions++;
    }

    public static void resumeResets() {
        List<Runnable> due;
        synchronized (RepositoryDataCache.class) {
            if (--suspensions > 0) {
                return;
            }
            due = new ArrayList<Runnable>(pending);
            pending.clear();
        }
        for (Runnable reset : due) {
            reset.run();
        }
    }

    /**
     * Runs the reset now or, while resets are suspended, when they resume (the same reset once).
     */
    public static void reset(Runnable reset) {
        synchronized (RepositoryDataCache.class) {
            if (suspensions > 0) {
                pending.add(reset);
                return;
            }
        }
        reset.run();
    }
}
