/*
 * Gateway model read from one gateway element of the BPD XML. It keeps its flow object, its metric
 * settings and its type string.
 */
package com.alvilin.bpd.component.flowcomponent.gateway.model;

import com.alvilin.bpd.component.flowcomponent.common.model.BPDFlowComponentModel;
import com.alvilin.bpd.model.impl.BPDXml;
import com.alvilin.bpd.model.runtime.BPDFlowObject;
import com.alvilin.data.metric.MultipleMetricSettings;

import org.jdom.Element;

public class BPDGateway implements BPDFlowComponentModel {
    private final BPDFlowObject flowObject;
    private final MultipleMetricSettings metricSettings;
    private final String gatewayType;

    public BPDGateway(Element gateway, BPDFlowObject flowObject) {
        this.flowObject = flowObject;
        // Metric settings are parsed from the same element the gateway was built from.
        metricSettings = BPDXml.metrics(gateway);
        // JDOM returns the second argument when the attribute is missing, so an untyped gateway is
        // exclusive.
        gatewayType = gateway.getAttributeValue("type", "exclusive");
    }

    public String getComponentType() {
        return "Gateway";
    }

    public MultipleMetricSettings getMetricSettings() {
        return metricSettings;
    }

    public BPDFlowObject getFlowObject() {
        return flowObject;
    }

    /** "exclusive", "inclusive", "parallel" or "event". */
    public String getGatewayType() {
        return gatewayType;
    }
}
