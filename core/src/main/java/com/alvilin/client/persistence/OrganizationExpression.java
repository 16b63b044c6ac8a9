package com.alvilin.client.persistence;

import java.io.Serializable;

/**
 * The organization a routing rule sends a task to, as the expression text the BPD gives.
 */
public class OrganizationExpression implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String expression;

    /**
     * The text is kept as given, with no parsing or checks.
     */
    public OrganizationExpression(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }
}
