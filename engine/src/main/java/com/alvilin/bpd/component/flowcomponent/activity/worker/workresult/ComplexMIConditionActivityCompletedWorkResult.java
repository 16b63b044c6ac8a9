package com.alvilin.bpd.component.flowcomponent.activity.worker.workresult;

/**
 * A parallel multi-instance activity with a complex flow condition has run all its instances: it completes
 * and its token moves on.
 */
public class ComplexMIConditionActivityCompletedWorkResult extends FinishActivityWorkResult {
}
