/*
 * Returns a fresh random UUID string, 36 characters with hyphens, on each call.
 */
package com.alvilin.core;

import java.util.UUID;

public final class GUID {
    private GUID() {
    }

    public static String generateGUID() {
        return UUID.randomUUID().toString();
    }
}
