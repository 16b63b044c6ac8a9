package com.alvilin.client.persistence;

import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;

/**
 * The defaults of a snapshot's project: the style sheet and transform its coaches use.
 */
public class ProjectDefaults {
    private Reference<POType.ManagedAsset> defaultXslRef;
    private Reference<POType.ManagedAsset> defaultCssRef;

    /**
     * Made through ProjectDefaultsFactory.createProjectDefaults; both references start null.
     */
    ProjectDefaults() {
    }

    public void setDefaultXslRef(Reference<POType.ManagedAsset> defaultXslRef) {
        this.defaultXslRef = defaultXslRef;
    }

    public void setDefaultCssRef(Reference<POType.ManagedAsset> defaultCssRef) {
        this.defaultCssRef = defaultCssRef;
    }
}
