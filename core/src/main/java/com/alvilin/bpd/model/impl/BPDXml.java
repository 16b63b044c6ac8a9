/*
 * Static helpers turn a JDOM element's attributes and child elements into model values: flags,
 * integers, word codes, references, parameter ids, parameter mappings and metric settings. Each
 * helper reads straight from the element it is given and keeps no state. mappings and metrics go
 * through children, and metrics resolves each metric's reference with ref.
 */
package com.alvilin.bpd.model.impl;

import com.alvilin.bpd.component.flowcomponent.common.model.BPDParameterMapping;
import com.alvilin.client.persistence.common.DependencyPath;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;
import com.alvilin.data.metric.MultipleMetricSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Reads the BPD XML: attributes hold the scalars (absent = the default), one child element per list item.
 */
public final class BPDXml {
    private BPDXml() {
    }

    @SuppressWarnings("unchecked")
    public static List<Element> children(Element parent, String name) {
        // A null name returns every child element, whatever its tag.
        return name == null ? parent.getChildren() : parent.getChildren(name);
    }

    public static boolean bool(Element e, String name) {
        // Boolean.parseBoolean gives false for an absent attribute and for any text but "true",
        // ignoring case.
        return Boolean.parseBoolean(e.getAttributeValue(name));
    }

    public static Integer integer(Element e, String name, Integer absent) {
        String value = e.getAttributeValue(name);
        // Surrounding whitespace is trimmed, and non-numeric text makes Integer.valueOf throw
        // NumberFormatException.
        return value == null ? absent : Integer.valueOf(value.trim());
    }

    /** The position (from 1) of the attribute's word among the words; absent or unknown = 1. */
    public static Integer code(Element e, String name, String... words) {
        // indexOf gives -1 for a missing or unlisted word, and max lifts that to 0; with words
        // "string", "number", "datetime", the value "number" gives 1 + 1 = 2 and "text" gives 0 +
        // 1 = 1.
        return Math.max(0, Arrays.asList(words).indexOf(e.getAttributeValue(name))) + 1;
    }

    /** "Type.id", reached through project dependencies when written "ProjectDependency.d1/Type.id". */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static Reference<?> ref(Element e, String name) {
        String value = e.getAttributeValue(name);
        if (value == null) {
            return null;
        }
        // "ProjectDependency.d1/Type.id" splits into two parts: every part but the last becomes a
        // step of the path, and the last is the target id. A value without "/" gives an empty
        // path.
        String[] parts = value.split("/");
        List<ID<POType.ProjectDependency>> path = new ArrayList<ID<POType.ProjectDependency>>();
        for (int i = 0; i < parts.length - 1; i++) {
            path.add(POType.ProjectDependency.cast(ID.fromExternalString(parts[i])));
        }
        return new Reference(new DependencyPath(path), ID.fromExternalString(parts[parts.length - 1]));
    }

    public static ID<POType.ProcessParameter> param(Element e, String name) {
        return ID.get(POType.ProcessParameter, e.getAttributeValue(name));
    }

    public static BPDParameterMapping[] mappings(Element parent, String name) {
        List<Element> elements = children(parent, name);
        BPDParameterMapping[] mappings = new BPDParameterMapping[elements.size()];
        for (int i = 0; i < mappings.length; i++) {
            // Mappings keep the document order of their elements, and each is built from its own
            // element.
            mappings[i] = new BPDParameterMapping(elements.get(i));
        }
        return mappings;
    }

    public static MultipleMetricSettings metrics(Element flowObject) {
        Map<Reference<POType.Metric>, String> values = new LinkedHashMap<Reference<POType.Metric>, String>();
        for (Element metric : children(flowObject, "metric")) {
            // A LinkedHashMap keeps the metrics in element order.
            values.put(POType.Metric.cast(ref(metric, "ref")), metric.getAttributeValue("value"));
        }
        return new MultipleMetricSettings(values);
    }
}
