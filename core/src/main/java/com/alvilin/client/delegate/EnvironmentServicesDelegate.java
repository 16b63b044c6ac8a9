package com.alvilin.client.delegate;

import com.alvilin.core.TeamWorksException;
import com.alvilin.core.config.TWConfiguration;

public class EnvironmentServicesDelegate {
    /**
     * Whether this server is the repository (the design-time server), as the settings say.
     */
    public boolean isRepository() throws TeamWorksException {
        // Read from the configuration on each call, not cached here.
        return TWConfiguration.getInstance().getServer().isRepository();
    }
}
