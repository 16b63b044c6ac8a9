/*
 * Holds the registry key of the version-details lookup.
 */
package com.alvilin.client;

public final class PsRegistryConstants {
    public static final String VERSION_DETAILS_LOOKUP = "versionDetailsLookup";

    private PsRegistryConstants() {
    }
}
