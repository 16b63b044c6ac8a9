/*
 * Models a tracked field read from its XML element: its id, its name, a type code, and the
 * expression that yields its value, wrapped in ValueExpression.
 */
package com.alvilin.bpd.model.runtime;

import com.alvilin.bpd.model.bpmn.BpmnObjectId;
import com.alvilin.bpd.model.impl.BPDXml;

import org.jdom.Element;

public class BPDTrackedField {
    /**
     * These codes follow the positions BPDXml.code gives the words "string", "number", "datetime".
     * As a result, an absent or unknown type reads as STRING_TYPE.
     */
    public static final Integer STRING_TYPE = 1;
    public static final Integer NUMBER_TYPE = 2;
    public static final Integer DATETIME_TYPE = 3;

    private final BpmnObjectId bpmnId;
    private final String name;
    private final Integer type;
    private final ValueExpression valueExpression;

    public BPDTrackedField(Element field) {
        bpmnId = new BpmnObjectId(field.getAttributeValue("id"));
        name = field.getAttributeValue("name");
        // For example, type="datetime" is the third word, which gives 3, DATETIME_TYPE.
        type = BPDXml.code(field, "type", "string", "number", "datetime");
        valueExpression = new ValueExpression(field.getAttributeValue("expression"));
    }

    public Integer getType() {
        return type;
    }

    public ValueExpression getValueExpression() {
        return valueExpression;
    }

    public String getName() {
        return name;
    }

    public BpmnObjectId getBpmnId() {
        return bpmnId;
    }

    public static class ValueExpression {
        private final String expression;

        public ValueExpression(String expression) {
            this.expression = expression;
        }

        public String getExpression() {
            return expression;
        }
    }
}
