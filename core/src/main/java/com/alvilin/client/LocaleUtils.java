/*
 * Answers the current user's locale with the JVM's default locale.
 */
package com.alvilin.client;

import java.util.Locale;

public final class LocaleUtils {
    private LocaleUtils() {
    }

    public static Locale getCurrentUserLocale() {
        return Locale.getDefault();
    }
}
