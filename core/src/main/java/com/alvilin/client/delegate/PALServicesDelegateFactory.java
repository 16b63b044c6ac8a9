/*
 * Keeps one eagerly created shared factory whose newInstance returns a new PALServicesDelegate on
 * every call.
 */
package com.alvilin.client.delegate;

public class PALServicesDelegateFactory {
    private static final PALServicesDelegateFactory instance = new PALServicesDelegateFactory();

    public static PALServicesDelegateFactory getInstance() {
        return instance;
    }

    public PALServicesDelegate newInstance() {
        return new PALServicesDelegate();
    }
}
