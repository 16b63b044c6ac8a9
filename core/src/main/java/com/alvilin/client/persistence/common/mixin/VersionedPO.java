/*
 * Marks a persistent object that exposes its version summary id.
 */
package com.alvilin.client.persistence.common.mixin;

import com.alvilin.core.TWUUID;

public interface VersionedPO {
    TWUUID getVersionSummaryId();
}
