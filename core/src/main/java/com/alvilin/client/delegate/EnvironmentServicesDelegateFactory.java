/*
 * Keeps one eagerly created shared factory; newInstance returns a new EnvironmentServicesDelegate
 * on every call, with no caching.
 */
package com.alvilin.client.delegate;

public class EnvironmentServicesDelegateFactory {
    private static final EnvironmentServicesDelegateFactory instance = new EnvironmentServicesDelegateFactory();

    public static EnvironmentServicesDelegateFactory getInstance() {
        return instance;
    }

    public EnvironmentServicesDelegate newInstance() {
        return new EnvironmentServicesDelegate();
    }
}
