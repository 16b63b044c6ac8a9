package com.alvilin.bpd.runtime.engine.util;

import com.alvilin.bpd.component.flowcomponent.common.model.BPDFlowComponentModel;
import com.alvilin.bpd.component.flowcomponent.event.model.BPDEvent;
import com.alvilin.bpd.runtime.engine.BPDExecutionContext;
import com.alvilin.bpd.runtime.engine.BPDExecutionTreeNode;
import com.alvilin.core.TeamWorksException;

import java.util.List;

public final class BPDEngineUtils {
    private BPDEngineUtils() {
    }

    /**
     * Hands the exception to the first error event among the attached-event nodes (an attached event without a
     * message trigger), which catches it; returns whether one did.
     */
    public static boolean tryToDeliverExceptionToEvent(BPDExecutionContext context, List<?> attachedEventNodes,
            Throwable exception) throws TeamWorksException {
        // Every element must be a BPDExecutionTreeNode, or the cast throws. The list order
        // decides: only the first matching event gets the exception, and an empty list gives
        // false.
        for (Object each : attachedEventNodes) {
            BPDExecutionTreeNode node = (BPDExecutionTreeNode) each;
            BPDFlowComponentModel event = node.getFlowObject().getComponent();
            if (event instanceof BPDEvent && ((BPDEvent) event).getMessageUca() == null) {
                node.catchException(exception);
                return true;
            }
        }
        return false;
    }
}
