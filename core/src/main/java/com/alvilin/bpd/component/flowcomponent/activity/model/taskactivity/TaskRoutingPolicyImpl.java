/*
 * Builds a routing decision table from its XML element. The variable expressions and the rules are
 * each kept in document order. Rule i's match values line up by index with the variables, so the
 * order of both lists must be preserved.
 */
package com.alvilin.bpd.component.flowcomponent.activity.model.taskactivity;

import com.alvilin.bpd.model.impl.BPDXml;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

/**
 * A decision table: the first rule whose values match the variables' values names the organization to send
 * the task to; if none matches, the lane's participant or the default participant gets it.
 */
public class TaskRoutingPolicyImpl {
    private final boolean defaultSendToLaneParticipant;
    private final Reference<POType.Participant> defaultSendToParticipant;
    private final String[] variables;
    private final List<TaskRoutingPolicyRuleImpl> rules = new ArrayList<TaskRoutingPolicyRuleImpl>();

    public TaskRoutingPolicyImpl(Element policy) {
        defaultSendToLaneParticipant = BPDXml.bool(policy, "defaultToLane");
        defaultSendToParticipant = POType.Participant.cast(BPDXml.ref(policy, "defaultParticipant"));
        List<Element> variableElements = BPDXml.children(policy, "variable");
        // Sized to the number of "variable" children, so it has length 0 when there are none; an
        // entry is null if its "expression" attribute is missing.
        variables = new String[variableElements.size()];
        for (int i = 0; i < variables.length; i++) {
            variables[i] = variableElements.get(i).getAttributeValue("expression");
        }
        // Rules are appended in document order, which sets the order in which the first matching
        // rule is found.
        for (Element rule : BPDXml.children(policy, "rule")) {
            rules.add(new TaskRoutingPolicyRuleImpl(rule));
        }
    }

    public boolean getDefaultSendToLaneParticipant() {
        return defaultSendToLaneParticipant;
    }

    public Reference<POType.Participant> getDefaultSendToParticipant() {
        return defaultSendToParticipant;
    }

    public Collection<TaskRoutingPolicyRuleImpl> getRules() {
        // Returns the live list, so callers can change the policy's rules.
        return rules;
    }

    public String[] getVariables() {
        return variables;
    }
}
