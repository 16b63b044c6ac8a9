package com.alvilin.data.metric;

import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;

import java.util.Map;

/**
 * The metrics a flow component contributes to, each with the expression of its value (null: the metric's own).
 */
public class MultipleMetricSettings {
    private final Map<Reference<POType.Metric>, String> valueExpressions;

    public MultipleMetricSettings(Map<Reference<POType.Metric>, String> valueExpressions) {
        // The map is kept as given. A null expression means the metric's own value expression.
        this.valueExpressions = valueExpressions;
    }

    public Map<Reference<POType.Metric>, String> getValueExpressions() {
        return valueExpressions;
    }
}
