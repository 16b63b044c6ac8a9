/*
 * Returns a random UUID as 32 hex digits, with the hyphens removed.
 */
package com.alvilin.core;

import java.util.UUID;

public final class TrackingUUID {
    private TrackingUUID() {
    }

    public static String getNextTrackingUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
