package com.alvilin.server.ejb.office;

import com.alvilin.bpd.runtime.engine.BPDToken;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;

import java.io.Serializable;

/**
 * What the task of an InfoPath form needs: the token, the form and the data the form opens with.
 */
public class TaskInfoPathFormData implements Serializable {
    /**
     * Instances are stored serialized, so changing this id makes rows written earlier unreadable.
     */
    private static final long serialVersionUID = 1L;

    private BPDToken bpdToken;
    private ID<POType.InfoPathForm> infoPathFormId;
    /**
     * Must be serializable at run time, as the whole object is stored serialized.
     */
    private Object dataSource;

    public void setBpdToken(BPDToken bpdToken) {
        this.bpdToken = bpdToken;
    }

    public void setInfoPathFormId(ID<POType.InfoPathForm> infoPathFormId) {
        this.infoPathFormId = infoPathFormId;
    }

    public Object getDataSource() {
        return dataSource;
    }

    public void setDataSource(Object dataSource) {
        this.dataSource = dataSource;
    }
}
