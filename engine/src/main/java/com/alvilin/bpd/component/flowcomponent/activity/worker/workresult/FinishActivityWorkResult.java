package com.alvilin.bpd.component.flowcomponent.activity.worker.workresult;

import com.alvilin.bpd.runtime.engine.workresult.FlowObjectCompletedWorkResult;

/**
 * A loop or multi-instance activity has run its last instance: it completes and its token moves on.
 */
public class FinishActivityWorkResult extends FlowObjectCompletedWorkResult {
}
