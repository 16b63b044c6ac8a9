package com.alvilin.client.persistence;

import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;

/**
 * The record of a process instance, made when it starts: once one is made for it, the URL of its SharePoint site.
 */
public class BPDInstance {
    private final ID<POType.BPDInstance> id;
    /**
     * Null until a site URL is set; it is the only field that changes after creation.
     */
    private String sharepointSiteUrl;

    /**
     * Package-private: records come from BPDInstanceFactory.create, which picks the id.
     */
    BPDInstance(ID<POType.BPDInstance> id) {
        this.id = id;
    }

    public ID<POType.BPDInstance> getId() {
        return id;
    }

    public String getSharepointSiteUrl() {
        return sharepointSiteUrl;
    }

    public void setSharepointSiteUrl(String sharepointSiteUrl) {
        this.sharepointSiteUrl = sharepointSiteUrl;
    }
}
