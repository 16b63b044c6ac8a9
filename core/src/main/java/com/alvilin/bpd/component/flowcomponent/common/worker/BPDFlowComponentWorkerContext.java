package com.alvilin.bpd.component.flowcomponent.common.worker;

import com.alvilin.bpd.runtime.BPDInstanceId;
import com.alvilin.bpd.runtime.engine.BPDExecutionContext;
import com.alvilin.bpd.runtime.engine.BPDExecutionTreeNode;
import com.alvilin.bpd.runtime.engine.BPDToken;
import com.alvilin.core.TeamWorksException;

/**
 * What a worker sees of the node it works for; scripts run in the JavaScript of the node's process.
 */
public interface BPDFlowComponentWorkerContext {
    /**
     * The node this worker works for.
     */
    BPDExecutionTreeNode getBPDExecutionTreeNode();

    /** Null when the node runs without data from outside. */
    BPDFlowComponentWorkerData getWorkerData();

    /**
     * errorLocation is passed with the script so a failure can be placed.
     */
    Object evaluateExpression(String script, String errorLocation) throws TeamWorksException;

    Object evaluateEmbeddedJSScript(String text, String errorLocation) throws TeamWorksException;

    void executeJSScript(String script, String name) throws TeamWorksException;

    int convertToInt(Object value, String errorLocation) throws TeamWorksException;

    /**
     * Assigns the value to the variable that target names, as output mappings do.
     */
    void assign(String target, Object value, String errorLocation) throws TeamWorksException;

    BPDExecutionContext getBPDExecutionContext();

    BPDToken getToken();

    BPDInstanceId getBPDInstanceId();
}
