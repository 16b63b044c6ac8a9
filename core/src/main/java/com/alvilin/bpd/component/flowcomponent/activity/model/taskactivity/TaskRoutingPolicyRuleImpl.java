/*
 * Holds one routing rule: the organization expression to send the task to, and the values to
 * match, in document order.
 */
package com.alvilin.bpd.component.flowcomponent.activity.model.taskactivity;

import com.alvilin.bpd.model.impl.BPDXml;
import com.alvilin.client.persistence.OrganizationExpression;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class TaskRoutingPolicyRuleImpl {
    private final OrganizationExpression sendToOrganizationExpression;
    private final List<String> valuesToMatch = new ArrayList<String>();

    public TaskRoutingPolicyRuleImpl(Element rule) {
        // Built even when the "organization" attribute is absent, in which case it receives null.
        sendToOrganizationExpression = new OrganizationExpression(rule.getAttributeValue("organization"));
        for (Element match : BPDXml.children(rule, "match")) {
            valuesToMatch.add(match.getAttributeValue("value"));
        }
    }

    public OrganizationExpression getSendToOrganizationExpression() {
        return sendToOrganizationExpression;
    }

    /** The value (or comparison, like "&gt;100") the policy's i-th variable must match; null = any. */
    public String getValuesToMatch(int i) {
        // Indexes past the stored matches give null, meaning any value. For example, with two
        // matches, i=2 gives null; i must not be negative.
        return i < valuesToMatch.size() ? valuesToMatch.get(i) : null;
    }
}
