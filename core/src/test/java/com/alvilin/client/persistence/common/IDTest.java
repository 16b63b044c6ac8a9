/*
 * Tests that IDs survive their external string form and Java serialization with equality kept,
 * that a VersioningContext built from the round-tripped id equals the original, and that ids of
 * different PO types neither compare equal nor cast to each other.
 */
package com.alvilin.client.persistence.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.core.TWUUID;

import java.math.BigDecimal;

import org.junit.Test;
import org.springframework.util.SerializationUtils;

public class IDTest {
    @Test
    public void idsAndContextsSurviveTheirExternalForm() {
        ID<POType.Snapshot> snapshotId = TWUUID.newID(POType.Snapshot);
        // Round trip through the external string, then a cast back to the snapshot type.
        ID<POType.Snapshot> restored = POType.Snapshot.cast(ID.fromExternalString(ID.toExternalString(snapshotId)));
        assertEquals(snapshotId, restored);
        // Java serialization keeps equality too.
        assertEquals(snapshotId, SerializationUtils.deserialize(SerializationUtils.serialize(snapshotId)));
        assertEquals(VersioningContext.forSnapshot(snapshotId), VersioningContext.forSnapshot(restored));
        // The external form is the type name, a dot and the value, so "Task.42" yields the value
        // 42.
        assertEquals(new BigDecimal("42"), ID.getBigDecimal(ID.fromExternalString("Task.42")));
    }

    @Test
    public void idsOfOtherTypesDifferAndDoNotCast() {
        // The same value under different types gives unequal ids.
        assertNotEquals(ID.get(POType.BPD, "x"), ID.get(POType.UCA, "x"));
        try {
            // Casting to another PO type throws ClassCastException instead of returning a mistyped
            // id.
            POType.Project.cast(ID.get(POType.BPD, "x"));
            throw new AssertionError("cast to another type");
        } catch (ClassCastException expected) {
        }
    }
}
