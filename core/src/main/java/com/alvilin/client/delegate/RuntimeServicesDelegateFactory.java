package com.alvilin.client.delegate;

/**
 * Holds one shared factory, reached through getInstance, whose newInstance builds a new
 * RuntimeServicesDelegate on every call.
 */
public class RuntimeServicesDelegateFactory {
    private static final RuntimeServicesDelegateFactory instance = new RuntimeServicesDelegateFactory();

    public static RuntimeServicesDelegateFactory getInstance() {
        return instance;
    }

    public RuntimeServicesDelegate newInstance() {
        return new RuntimeServicesDelegate();
    }
}
