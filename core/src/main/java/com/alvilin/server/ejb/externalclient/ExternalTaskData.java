package com.alvilin.server.ejb.externalclient;

import com.alvilin.bpd.runtime.engine.BPDToken;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;

import java.io.Serializable;
import java.util.Map;

/**
 * What an external client needs to do the task of an external activity: the token, the activity and the input
 * values by parameter name.
 */
public class ExternalTaskData implements Serializable {
    /**
     * Instances are stored serialized, so changing this id makes rows written earlier unreadable.
     */
    private static final long serialVersionUID = 1L;

    private BPDToken bpdToken;
    private Reference<POType.ExternalActivity> reference;
    /**
     * Every key and value must be serializable at run time for the object to be stored.
     */
    private Map<?, ?> variables;

    public void setBpdToken(BPDToken bpdToken) {
        this.bpdToken = bpdToken;
    }

    public void setReference(Reference<POType.ExternalActivity> reference) {
        this.reference = reference;
    }

    public Map<?, ?> getVariables() {
        return variables;
    }

    public void setVariables(Map<?, ?> variables) {
        this.variables = variables;
    }
}
