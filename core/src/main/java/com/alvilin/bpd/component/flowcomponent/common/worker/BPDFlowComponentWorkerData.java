package com.alvilin.bpd.component.flowcomponent.common.worker;

import java.io.Serializable;

/**
 * Data handed to a node's doWork from outside the engine, such as a completed task's.
 */
public interface BPDFlowComponentWorkerData extends Serializable {
}
