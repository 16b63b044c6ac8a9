/*
 * Resolves message text from one resource bundle per locale. The overloads with arguments fill
 * MessageFormat placeholders such as {0} with those arguments.
 */
package com.alvilin.server.core;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Localized messages from the bundle com.alvilin.server.core.messages.
 */
public final class Messages {
    private static final String BUNDLE = "com.alvilin.server.core.messages";

    private Messages() {
    }

    public static String getMessage(String key, Locale locale) {
        // ResourceBundle throws MissingResourceException when the bundle or the key is absent.
        return ResourceBundle.getBundle(BUNDLE, locale).getString(key);
    }

    public static String getMessage(String key, Locale locale, Object[] args) {
        return new MessageFormat(getMessage(key, locale), locale).format(args);
    }

    /**
     * The parameter order is swapped here: locale first, then key. The single argument becomes
     * {0}.
     */
    public static String getMessage(Locale locale, String key, String arg) {
        return getMessage(key, locale, new Object[] { arg });
    }
}
