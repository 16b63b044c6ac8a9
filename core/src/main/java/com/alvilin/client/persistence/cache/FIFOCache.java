package com.alvilin.client.persistence.cache;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most a given number of entries and drops the oldest entry first.
 */
public final class FIFOCache {
    private FIFOCache() {
    }

    public static <K, V> Map<K, V> createFIFOCache(final int maxObjects, boolean synchronize) {
        Map<K, V> cache = new LinkedHashMap<K, V>() {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // LinkedHashMap calls this after each put and drops the eldest entry on true. The
                // map keeps insertion order, so a get does not refresh an entry. Example: with
                // maxObjects 2, putting a, b, c leaves b and c.
                return size() > maxObjects;
            }
        };
        return synchronize ? Collections.synchronizedMap(cache) : cache;
    }
}
