package com.alvilin.client.persistence;

import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A service level agreement: the metric it watches and the threshold that metric's values must keep.
 */
public class SLA implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Reference<POType.Metric> metricRef;
    private final BigDecimal threshold;

    /**
     * Both values are fixed once made; there are no setters.
     */
    public SLA(Reference<POType.Metric> metricRef, BigDecimal threshold) {
        this.metricRef = metricRef;
        this.threshold = threshold;
    }

    public Reference<POType.Metric> getMetricRef() {
        return metricRef;
    }

    public BigDecimal getThreshold() {
        return threshold;
    }
}
