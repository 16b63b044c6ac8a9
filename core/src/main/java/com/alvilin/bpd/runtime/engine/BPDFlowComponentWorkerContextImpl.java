/*
 * Gives a flow component's worker what it needs from the engine: the execution tree node it runs
 * on, its worker data, the execution context, and the node's token and instance id. Expression
 * evaluation, embedded scripts and assignments are passed straight to the node, so they run in
 * that node's scope. The context is only handed back as is or asked for the instance id. The one
 * thing computed here is the conversion to int.
 */
package com.alvilin.bpd.runtime.engine;

import com.alvilin.bpd.component.flowcomponent.common.worker.BPDFlowComponentWorkerContext;
import com.alvilin.bpd.component.flowcomponent.common.worker.BPDFlowComponentWorkerData;
import com.alvilin.bpd.runtime.BPDInstanceId;
import com.alvilin.core.TeamWorksException;
import com.alvilin.core.script.JavaScriptContext;

public class BPDFlowComponentWorkerContextImpl implements BPDFlowComponentWorkerContext {
    private final BPDExecutionContext executionContext;
    private final BPDExecutionTreeNode node;
    private final BPDFlowComponentWorkerData workerData;

    public BPDFlowComponentWorkerContextImpl(BPDExecutionContext executionContext, BPDExecutionTreeNode node,
            BPDFlowComponentWorkerData workerData) {
        this.executionContext = executionContext;
        this.node = node;
        this.workerData = workerData;
    }

    public BPDExecutionTreeNode getBPDExecutionTreeNode() {
        return node;
    }

    public BPDFlowComponentWorkerData getWorkerData() {
        return workerData;
    }

    public Object evaluateExpression(String script, String errorLocation) throws TeamWorksException {
        return node.evaluateExpression(script, errorLocation);
    }

    public Object evaluateEmbeddedJSScript(String text, String errorLocation) throws TeamWorksException {
        return node.evaluateEmbeddedJSScript(text, errorLocation);
    }

    /**
     * Runs the script through the node's expression evaluation and discards its value; the name
     * serves as the error location.
     */
    public void executeJSScript(String script, String name) throws TeamWorksException {
        node.evaluateExpression(script, name);
    }

    /**
     * A Number is truncated by intValue, so 2.9 gives 2. Anything else is turned into text by
     * JavaScriptContext.toString and parsed after trimming, so " 42 " gives 42. Text such as "4.5"
     * or "abc" fails with a TeamWorksException whose message starts with the error location.
     */
    public int convertToInt(Object value, String errorLocation) throws TeamWorksException {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(JavaScriptContext.toString(value).trim());
        } catch (NumberFormatException e) {
            throw new TeamWorksException(errorLocation + ": " + value + " is not a number", e);
        }
    }

    public void assign(String target, Object value, String errorLocation) throws TeamWorksException {
        node.assign(target, value, errorLocation);
    }

    public BPDExecutionContext getBPDExecutionContext() {
        return executionContext;
    }

    public BPDToken getToken() {
        return node.getToken();
    }

    public BPDInstanceId getBPDInstanceId() {
        return executionContext.getInstanceId();
    }
}
