/*
 * Wraps a process instance's BigDecimal id as a serializable value whose equality and hash follow
 * that BigDecimal.
 */
package com.alvilin.bpd.runtime;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * The id of a process instance: the value of its BPDInstance record's id.
 */
public class BPDInstanceId implements Serializable {
    private static final long serialVersionUID = 1L;

    private final BigDecimal data;

    public BPDInstanceId(BigDecimal data) {
        this.data = data;
    }

    public BigDecimal getData() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        // BigDecimal.equals compares scale too, so 1 and 1.0 are different ids; data must be
        // non-null here.
        return o instanceof BPDInstanceId && data.equals(((BPDInstanceId) o).data);
    }

    @Override
    public int hashCode() {
        return data.hashCode();
    }

    @Override
    public String toString() {
        return "BPDInstance." + data;
    }
}
