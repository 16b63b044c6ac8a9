package com.alvilin.sca.context;

import com.alvilin.bpd.component.flowcomponent.common.worker.BPDFlowComponentWorkerContext;
import com.alvilin.bpd.runtime.engine.BPDExecutionContext;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;

/**
 * The session context of an instance that its tasks hand to their services in the SOAP header.
 */
public class SessionContextHelper {
    private static final String NAMESPACE = "http://www.alvilin.com/sca/context";

    private final BPDExecutionContext context;

    private SessionContextHelper(BPDExecutionContext context) {
        this.context = context;
    }

    public static SessionContextHelper getSessionContextHelper(BPDFlowComponentWorkerContext context) {
        return new SessionContextHelper(context.getBPDExecutionContext());
    }

    /**
     * The element &lt;ctx:sessionContext&gt; with the instance id and the starting user's name, made by the header's
     * factory for the caller to add to the header.
     */
    public OMElement generateSessionContext(OMElement header) {
        // The header's factory makes the element, so it matches the header's object model.
        OMFactory factory = header.getOMFactory();
        OMNamespace ns = factory.createOMNamespace(NAMESPACE, "ctx");
        // Not attached to the header; the caller adds it.
        OMElement session = factory.createOMElement("sessionContext", ns);
        // toPlainString writes the id without an exponent.
        factory.createOMElement("instanceId", ns, session).setText(context.getInstanceId().getData().toPlainString());
        factory.createOMElement("startingUser", ns, session).setText(context.getStartingUserName());
        return session;
    }
}
