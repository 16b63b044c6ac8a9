package com.alvilin.bpd.component.flowcomponent.gateway.worker;

import com.alvilin.bpd.component.flowcomponent.event.worker.BPDEventWorker;

/**
 * A gateway completes at once; the flows its token takes are chosen as it moves on
 * (BPDExecutionTreeNode.moveToken: exclusive, inclusive, parallel split and join).
 */
public class BPDGatewayWorker extends BPDEventWorker {
    /**
     * Every behaviour, including waiting while attached, comes from BPDEventWorker.
     */
    private static final long serialVersionUID = 1L;
}
