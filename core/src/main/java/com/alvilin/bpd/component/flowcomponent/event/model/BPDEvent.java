package com.alvilin.bpd.component.flowcomponent.event.model;

import com.alvilin.bpd.component.flowcomponent.common.model.BPDFlowComponentModel;
import com.alvilin.bpd.model.impl.BPDXml;
import com.alvilin.bpd.model.runtime.BPDFlowObject;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;
import com.alvilin.data.metric.MultipleMetricSettings;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class BPDEvent implements BPDFlowComponentModel {
    private final BPDFlowObject flowObject;
    private final MultipleMetricSettings metricSettings;
    private final int eventType;
    /**
     * getEventActions returns this list itself, in document order.
     */
    private final List<BPDEventAction> eventActions = new ArrayList<BPDEventAction>();
    private Reference<POType.UCA> messageUca;
    private ID<POType.ProcessParameter> correlationParameterId;
    private boolean durable;

    public BPDEvent(Element event, BPDFlowObject flowObject) {
        this.flowObject = flowObject;
        metricSettings = BPDXml.metrics(event);
        // Gives the numbering that getEventType documents: 1 start, 2 end, 3 intermediate.
        eventType = BPDXml.code(event, "type", "start", "end", "intermediate");
        for (Element action : BPDXml.children(event, "action")) {
            // An action without a type attribute gets 0, which is neither thrown nor caught under
            // the getActionType numbering.
            eventActions.add(new BPDEventAction(BPDXml.integer(action, "type", 0)));
        }
        Element message = event.getChild("message");
        // Without a message child, messageUca and correlationParameterId stay null and durable
        // stays false.
        if (message != null) {
            messageUca = POType.UCA.cast(BPDXml.ref(message, "uca"));
            correlationParameterId = BPDXml.param(message, "correlation");
            durable = BPDXml.bool(message, "durable");
        }
    }

    public String getComponentType() {
        return "Event";
    }

    public MultipleMetricSettings getMetricSettings() {
        return metricSettings;
    }

    public BPDFlowObject getFlowObject() {
        return flowObject;
    }

    /** 1 start, 2 end, 3 intermediate. */
    public int getEventType() {
        return eventType;
    }

    public List<BPDEventAction> getEventActions() {
        return eventActions;
    }

    /** The UCA whose messages the event listens to; null if it has no message trigger. */
    public Reference<POType.UCA> getMessageUca() {
        return messageUca;
    }

    /** The process variable whose value a message must carry to reach the instance; null for none. */
    public ID<POType.ProcessParameter> getCorrelationParameterId() {
        return correlationParameterId;
    }

    /** Whether a message that arrives before the event is reached is kept for it. */
    public boolean isDurable() {
        return durable;
    }
}
