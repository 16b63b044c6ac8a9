package com.alvilin.utility;

/**
 * Markers that developers leave in the code for later work; they do nothing when run.
 */
public final class ThunderdomeMarker {
    private ThunderdomeMarker() {
    }

    /**
     * The note is still evaluated at the call site, but nothing uses it.
     */
    public static void todo(String note) {
    }

    public static void todoNeedsIssue(String note) {
    }
}
