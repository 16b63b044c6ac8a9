/*
 * Builds a new worker for a component type: getInstance binds a fresh factory to one type, and
 * each createWorker call on it returns a new worker of that type.
 */
package com.alvilin.bpd.component.flowcomponent.common.worker;

import com.alvilin.bpd.component.flowcomponent.activity.worker.BPDActivityWorker;
import com.alvilin.bpd.component.flowcomponent.event.worker.BPDEventWorker;
import com.alvilin.bpd.component.flowcomponent.gateway.worker.BPDGatewayWorker;
import com.alvilin.core.TeamWorksRuntimeException;

/**
 * Makes the workers of a component type: "Activity", "Event" or "Gateway".
 */
public class BPDFlowComponentWorkerFactory {
    private final String componentType;

    private BPDFlowComponentWorkerFactory(String componentType) {
        this.componentType = componentType;
    }

    public static BPDFlowComponentWorkerFactory getInstance(String componentType) {
        return new BPDFlowComponentWorkerFactory(componentType);
    }

    public BPDFlowComponentWorker createWorker() {
        if ("Activity".equals(componentType)) {
            return new BPDActivityWorker();
        } else if ("Event".equals(componentType)) {
            return new BPDEventWorker();
        } else if ("Gateway".equals(componentType)) {
            return new BPDGatewayWorker();
        }
        // Any other type, null included, ends here at run time; the literals are the receivers of
        // equals, so a null type reaches this throw too.
        throw new TeamWorksRuntimeException("No worker for the component type " + componentType);
    }
}
