/*
 * Reports whether the persistent object cache is switched on, reading the server configuration on
 * every call.
 */
package com.alvilin.client.persistence.common;

import com.alvilin.core.config.TWConfiguration;

public final class POBehavior {
    private POBehavior() {
    }

    public static boolean isCacheEnabled() {
        return TWConfiguration.getInstance().getCommon().isPoCacheEnabled();
    }
}
