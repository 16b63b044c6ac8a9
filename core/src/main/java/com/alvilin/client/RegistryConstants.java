/*
 * Holds the registry key of the version-summary id lookup.
 */
package com.alvilin.client;

public final class RegistryConstants {
    public static final String VERSION_SUMMARY_ID_LOOKUP = "versionSummaryIdLookup";

    private RegistryConstants() {
    }
}
