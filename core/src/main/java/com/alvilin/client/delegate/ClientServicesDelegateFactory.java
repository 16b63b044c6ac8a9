/*
 * Keeps one eagerly created shared factory whose newInstance returns a new ClientServicesDelegate
 * on every call.
 */
package com.alvilin.client.delegate;

public class ClientServicesDelegateFactory {
    private static final ClientServicesDelegateFactory instance = new ClientServicesDelegateFactory();

    public static ClientServicesDelegateFactory getInstance() {
        return instance;
    }

    public ClientServicesDelegate newInstance() {
        return new ClientServicesDelegate();
    }
}
