package com.alvilin.client.persistence;

import com.alvilin.component.scaconnector.persistence.SCAConnector;

import org.jdom.Element;

/**
 * A step of a service: its component's name and the component's data, an SCAConnector for "SCAConnector",
 * else the item element itself.
 */
public class TWProcessItem {
    private final String componentName;
    private final Object componentPO;

    TWProcessItem(Element item) {
        componentName = item.getAttributeValue("component");
        // Only an exact, case-sensitive "SCAConnector" is wrapped; any other or missing component
        // keeps the bare element.
        componentPO = "SCAConnector".equals(componentName) ? new SCAConnector(item) : item;
    }

    public String getTWComponentName() {
        return componentName;
    }

    public Object getTWComponentPO() {
        return componentPO;
    }
}
