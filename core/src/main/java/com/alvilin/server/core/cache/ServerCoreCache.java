package com.alvilin.server.core.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cache of the server's repository data: values by key, loaded when first asked for, dropped on reset.
 */
public abstract class ServerCoreCache<K, V> {
    private final String cacheName;
    /**
     * volatile because doInitCache replaces the map, and other threads must see the new one.
     */
    private volatile Map<K, V> data;

    protected ServerCoreCache(String cacheName, String descriptionKey) {
        this.cacheName = cacheName;
        // here, so that no cache is used before its doInitCache has run
        doInitCache();
    }

    public abstract V loadCacheData(String cacheName, K key);

    protected V getCacheData(K key) {
        V value = data.get(key);
        // null marks a miss. ConcurrentHashMap rejects null values, so none is stored, and a key
        // without data is loaded again on every call.
        if (value == null) {
            value = loadCacheData(cacheName, key);
            if (value != null) data.put(key, value);
        }
        return value;
    }

    /**
     * Drops the cached data; while RepositoryDataCache suspends resets, only when they resume.
     */
    public void resetCache() {
        if (!RepositoryDataCache.deferReset(this)) doResetCache();
    }

    protected void doResetCache() {
        data.clear();
    }

    protected void doInitCache() {
        data = new ConcurrentHashMap<K, V>();
    }
}
