package com.alvilin.core;

import com.alvilin.core.routing.Address;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * A group resolved from an organization expression: its group id, the address of the group and the
 * constraints (DynamicGroupConstraint) it was resolved from.
 */
public class DynamicGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    private final BigDecimal dynamicGroupId;
    private final Address sendToAddress;
    private final List<DynamicGroupConstraint> constraints;

    /**
     * The list is kept as given, not copied, so later changes by the caller show through
     * getConstraints. To serialize, the list's class must also be serializable.
     */
    public DynamicGroup(BigDecimal dynamicGroupId, Address sendToAddress, List<DynamicGroupConstraint> constraints) {
        this.dynamicGroupId = dynamicGroupId;
        this.sendToAddress = sendToAddress;
        this.constraints = constraints;
    }

    public List<DynamicGroupConstraint> getConstraints() {
        return constraints;
    }

    public BigDecimal getDynamicGroupId() {
        return dynamicGroupId;
    }

    public Address getSendToAddress() {
        return sendToAddress;
    }
}
