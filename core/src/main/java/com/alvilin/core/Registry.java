/*
 * Keeps one lazily built Spring application context as a process-wide singleton and hands out its
 * beans by name.
 */
package com.alvilin.core;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The server's registered objects, built from the wiring file registry.xml on first lookup.
 */
public class Registry {
    private static final String WIRING_FILE = "registry.xml";

    private static Registry instance;

    private final ClassPathXmlApplicationContext context;

    private Registry() {
        context = new ClassPathXmlApplicationContext(WIRING_FILE);
    }

    /**
     * Synchronized so that two first callers cannot each build a context. The wiring file is read
     * only once per loaded class.
     */
    public static synchronized Registry getInstance() {
        if (instance == null) {
            instance = new Registry();
        }
        return instance;
    }

    public Object getObject(String name) {
        return context.getBean(name);
    }
}
