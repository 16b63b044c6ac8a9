/*
 * Tests that FIFOCache evicts by insertion order: reading a does not protect it, so adding c to a
 * cache of size 2 drops a and leaves b and c.
 */
package com.alvilin.client.persistence.cache;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

public class FIFOCacheTest {
    @Test
    public void dropsTheOldestEntriesPastItsSize() {
        Map<String, Integer> cache = FIFOCache.createFIFOCache(2, false);
        cache.put("a", 1);
        cache.put("b", 2);
        cache.get("a");
        cache.put("c", 3);
        assertEquals("[b, c]", cache.keySet().toString());
    }
}
