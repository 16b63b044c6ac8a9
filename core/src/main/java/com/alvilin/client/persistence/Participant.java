package com.alvilin.client.persistence;

import org.jdom.Element;

/**
 * A participant of a snapshot: its members (the deploy makes its group of them) or, when its element has the
 * attribute organization="...", an organization expression.
 */
public class Participant {
    private final OrganizationExpression organizationExpression;

    Participant(Element participant) {
        String expression = participant.getAttributeValue("organization");
        // A missing attribute means the participant is defined by its members. An empty
        // organization="" still counts as an expression.
        organizationExpression = expression == null ? null : new OrganizationExpression(expression);
    }

    public boolean isDefinedAsOrganizationExpression() {
        return organizationExpression != null;
    }

    public OrganizationExpression getOrganizationExpression() {
        return organizationExpression;
    }
}
