package com.alvilin.bpd.runtime.engine.message;

import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;
import com.alvilin.client.persistence.common.versioning.VersioningContext;

/**
 * Finds the UCAs and message events that a message is routed to.
 */
public interface MessageRoutingCache {
    /**
     * Callback for walking the UCAs that a message can be routed to.
     */
    interface Visitor {
        /**
         * Visits a UCA, referenced from the app's snapshot; true stops the visits.
         */
        boolean visit(VersioningContext context, Reference<POType.UCA> ucaRef);
    }
}
