/*
 * Holds one shared factory, reached through getInstance, whose newInstance builds a new
 * PersistenceServicesDelegate on every call.
 */
package com.alvilin.client.delegate;

public class PersistenceServicesDelegateFactory {
    private static final PersistenceServicesDelegateFactory instance = new PersistenceServicesDelegateFactory();

    public static PersistenceServicesDelegateFactory getInstance() {
        return instance;
    }

    public PersistenceServicesDelegate newInstance() {
        return new PersistenceServicesDelegate();
    }
}
