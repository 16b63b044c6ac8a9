/*
 * Checks a VersionedPOCache with a bound of 2 by itself. Entries are kept per snapshot and found
 * by id or by name, a third entry evicts one, and reset empties the cache. Caching applies only to
 * snapshot contexts and only while the po-cache-enabled setting is on. After a second save, the
 * name maps to the cached object's new version id.
 */
package com.alvilin.client.persistence.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alvilin.client.persistence.BPDTransferDataHelper;
import com.alvilin.client.persistence.BPDTransferDataHelperFactory;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.core.config.TWConfiguration;

import java.io.File;
import java.io.FileWriter;

import org.jdom.Element;
import org.junit.Test;

public class VersionedPOCacheTest {
    /**
     * The argument 2 bounds the number of entries, as the size checks in the first test show.
     */
    private final VersionedPOCache<POType.BPD, BPDTransferDataHelper> cache = VersionedPOCache.createPOFactoryCache(2);

    /**
     * Stored through the factory first, so the BPD has an id, a name and a version summary.
     */
    private static BPDTransferDataHelper saved(VersioningContext context, String id, String name) throws Exception {
        BPDTransferDataHelper bpd = new BPDTransferDataHelper(new Element("BPD").setAttribute("id", "BPD." + id).setAttribute("name", name));
        BPDTransferDataHelperFactory.getInstance().save(context, bpd);
        return bpd;
    }

    private static VersioningContext snapshot(String id) {
        return VersioningContext.forSnapshot(ID.get(POType.Snapshot, id));
    }

    @Test
    public void cachesTheBPDsOfEachSnapshot() throws Exception {
        VersioningContext one = snapshot("c1"), two = snapshot("c2");
        BPDTransferDataHelper a = saved(one, "a", "A"), b = saved(two, "b", "B");
        cache.putPO(one, a, true);
        cache.putPO(two, b, true);
        assertSame(a, cache.getPO(one, a.getId()));
        assertSame(a, cache.getPO(one, "A"));
        assertSame(b, cache.getPO(two, "B"));
        // Lookups in another snapshot miss, even for an id or name cached elsewhere.
        assertNull(cache.getPO(two, a.getId()));
        assertNull(cache.getPO(two, "A"));
        assertEquals(2, cache.getSize());

        // The third entry keeps the size at 2 by dropping a, while b stays.
        cache.putPO(one, saved(one, "c", "C"), true);
        assertEquals(2, cache.getSize());
        assertNull(cache.getPO(one, a.getId()));
        assertSame(b, cache.getPO(two, b.getId()));
        cache.reset();
        assertEquals(0, cache.getSize());
        assertNull(cache.getPO(two, "B"));
    }

    @Test
    public void onlySnapshotContextsUseTheCacheWhileCachingIsOn() throws Exception {
        // A snapshot context can use the cache; the none context cannot.
        assertTrue(cache.canUseCache(snapshot("c1")));
        assertFalse(cache.canUseCache(VersioningContext.none()));
        File settings = File.createTempFile("settings", ".properties");
        FileWriter writer = new FileWriter(settings);
        writer.write("common.po-cache-enabled=false\n");
        writer.close();
        // The test relies on the settings being read again once this property points at the new
        // file.
        System.setProperty(TWConfiguration.SETTINGS_PROPERTY, settings.getPath());
        try {
            assertFalse(cache.canUseCache(snapshot("c1")));
        } finally {
            System.clearProperty(TWConfiguration.SETTINGS_PROPERTY);
            settings.delete();
        }
    }

    @Test
    public void aNameFoundIsMappedToTheCachedObjectsVersion() throws Exception {
        VersioningContext context = snapshot("c3");
        BPDTransferDataHelper a = saved(context, "a", "A");
        cache.putPO(context, a, true);
        // The second save gives a the version summary id of that save, while this cache still
        // holds the same object.
        BPDTransferDataHelperFactory.getInstance().save(context, a);

        assertSame(a, cache.getPO(context, "A"));
        // The version id found by snapshot and name equals the one a reports after the second
        // save.
        assertEquals(a.getVersionSummaryId(), cache.getVersionSummaryId(context.getSnapshotId(), "A"));
    }
}
