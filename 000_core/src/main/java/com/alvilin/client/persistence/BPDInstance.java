package com.alvilin.client.persistence;

import com.alvilin.bpd.runtime.engine.BPDExecutionContext;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;

/**
 * The record of a process instance, made when it starts: its running state and, once one is made for it, the
 * URL of its SharePoint site.
 */
public class BPDInstance {
    private final ID<POType.BPDInstance> id;
    private final BPDExecutionContext executionContext;
    private String sharepointSiteUrl;

    BPDInstance(ID<POType.BPDInstance> id, BPDExecutionContext executionContext) {
        this.id = id;
        this.executionContext = executionContext;
    }

    public ID<POType.BPDInstance> getId() {
        return id;
    }

    public BPDExecutionContext getExecutionContext() {
        return executionContext;
    }

    public String getSharepointSiteUrl() {
        return sharepointSiteUrl;
    }

    public void setSharepointSiteUrl(String sharepointSiteUrl) {
        this.sharepointSiteUrl = sharepointSiteUrl;
    }
}
