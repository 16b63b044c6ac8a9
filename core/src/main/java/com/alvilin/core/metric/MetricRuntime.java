package com.alvilin.core.metric;

import com.alvilin.bpd.model.impl.BPDXml;
import com.alvilin.client.persistence.Metric;
import com.alvilin.client.persistence.ProjectDependency;
import com.alvilin.client.persistence.ProjectDependencyFactory;
import com.alvilin.client.persistence.SLA;
import com.alvilin.client.persistence.common.DependencyPath;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;
import com.alvilin.client.persistence.common.VersionedPOWrapper;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.core.TeamWorksException;
import com.alvilin.data.metric.MultipleMetricSettings;
import com.alvilin.data.sla.SLATargetReference;
import com.alvilin.server.ejb.persistence.versioning.POVersionSummary;
import com.alvilin.server.ejb.persistence.versioning.VersionedAccess;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Metrics (KPIs) and SLAs, snapshot objects kept as elements: &lt;Metric id name [time="clock|calendar|work"]
 * [total="true"] [reworkAfter="n"]/&gt;, &lt;SLA id name metric="[ProjectDependency.d/]Metric.m" threshold="n"/&gt;.
 */
public final class MetricRuntime {
    private MetricRuntime() {
    }

    /**
     * Reports each metric's value (the settings' expression, else its time: clock unless named, execution or total;
     * rework: 1 once run over reworkAfter times) and, on a target, each SLA it passes with how far past.
     */
    public static void evaluateTraversalMetrics(EnvironmentAdapter environment, SLATargetReference target,
            MultipleMetricSettings settings, long execTimeClock, long execTimeCalendar, long execTimeWork,
            long totalTimeClock, long totalTimeCalendar, long totalTimeWork, MetricSink sink) {
        // Only metrics the settings name are reported, each evaluated on its own.
        for (Map.Entry<Reference<POType.Metric>, String> setting : settings.getValueExpressions().entrySet()) {
            Element definition = environment.getSortedMetrics().metrics.get(setting.getKey());
            // A reference the snapshot cannot resolve is warned about and skipped, not thrown.
            if (definition == null) {
                environment.warn("Metric " + setting.getKey() + " not found");
                continue;
            }
            // The id attribute is in external string form and is reduced to its UUID.
            Metric metric = new Metric(ID.getUUID(ID.fromExternalString(definition.getAttributeValue("id"))),
                    definition.getAttributeValue("name"));
            String expression = setting.getValue();
            String reworkAfter = definition.getAttributeValue("reworkAfter");
            // A missing time attribute means clock.
            String time = definition.getAttributeValue("time", "clock");
            boolean total = BPDXml.bool(definition, "total");
            // Precedence: reworkAfter first (its script gives 1 or 0), then the settings'
            // expression, then measured time. E.g. time="work" total="true" gives totalTimeWork.
            // Any time other than work or calendar counts as clock. A non-numeric reworkAfter
            // throws NumberFormatException.
            BigDecimal value = reworkAfter != null
                    ? environment.evaluateParametricScript(expression, new BigDecimal(reworkAfter))
                    : expression != null ? environment.evaluateScript(expression)
                    : BigDecimal.valueOf(time.equals("work") ? (total ? totalTimeWork : execTimeWork)
                            : time.equals("calendar") ? (total ? totalTimeCalendar : execTimeCalendar)
                            : total ? totalTimeClock : execTimeClock);
            sink.metricValue(metric, value);
            // With no target, the value is still reported but no SLA is checked.
            for (VersionedPOWrapper<POType.SLA, SLA> sla : target == SLATargetReference.NONE
                    ? Collections.<VersionedPOWrapper<POType.SLA, SLA>>emptyList() : environment.getMetricSLAs(setting.getKey())) {
                BigDecimal threshold = sla.getPO().getThreshold();
                // Strictly greater, so a value equal to the threshold passes. The violation level
                // is the excess: value 12 with threshold 10 gives 2.0.
                if (value.compareTo(threshold) > 0) {
                    sink.metricThresholdSLATraversal(sla, value.subtract(threshold).doubleValue(), metric, threshold, value);
                }
            }
        }
    }

    /** Adds the type's objects of the snapshot and those it depends on, by reference from it. */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static void collect(VersioningContext context, List<ID<POType.ProjectDependency>> path, POType.WithUUID type,
            Map<Reference<?>, Element> found) throws TeamWorksException {
        for (POVersionSummary summary : VersionedAccess.get().getSnapshotContext(context.getSnapshotId()).getPOVersionSummaries(type)) {
            // Keyed by the path of dependency ids from the starting snapshot, so an object reached
            // through two dependencies gets two keys.
            found.put(new Reference(new DependencyPath(path), summary.getId()), (Element) summary.getPO());
        }
        // Recurses depth first into each dependency's target snapshot. The path is copied per
        // dependency so sibling branches don't share entries.
        for (ProjectDependency dependency : ProjectDependencyFactory.getInstance().findAll(context)) {
            List<ID<POType.ProjectDependency>> next = new ArrayList<ID<POType.ProjectDependency>>(path);
            next.add(dependency.getId());
            collect(VersioningContext.forSnapshot(dependency.getTargetSnapshotId()), next, type, found);
        }
    }

    /** The metrics a snapshot can name, by their reference from it. */
    public static class SortedMetrics {
        private final Map<Reference<?>, Element> metrics = new HashMap<Reference<?>, Element>();

        public SortedMetrics(VersioningContext context) throws TeamWorksException {
            collect(context, Collections.<ID<POType.ProjectDependency>>emptyList(), POType.Metric, metrics);
        }
    }

    /** The SLAs an instance can reach, by the reference from the root to their metric. */
    public static class SLAMetricMapping {
        private final Map<Reference<POType.Metric>, List<VersionedPOWrapper<POType.SLA, SLA>>> slas =
                new HashMap<Reference<POType.Metric>, List<VersionedPOWrapper<POType.SLA, SLA>>>();

        public SLAMetricMapping(VersioningContext rootContext) throws TeamWorksException {
            Map<Reference<?>, Element> elements = new HashMap<Reference<?>, Element>();
            collect(rootContext, Collections.<ID<POType.ProjectDependency>>emptyList(), POType.SLA, elements);
            for (Map.Entry<Reference<?>, Element> sla : elements.entrySet()) {
                // The SLA's metric reference is relative to the SLA's own snapshot. Prepending the
                // SLA's path makes it relative to the root, e.g. path [d1] plus Metric.m gives
                // d1/Metric.m.
                Reference<POType.Metric> metric = POType.Metric.cast(BPDXml.ref(sla.getValue(), "metric"));
                Reference<POType.Metric> fromRoot = Reference.prepend(sla.getKey().getDependencyPath(), metric);
                // Several SLAs on one metric share one list.
                if (!slas.containsKey(fromRoot)) {
                    slas.put(fromRoot, new ArrayList<VersionedPOWrapper<POType.SLA, SLA>>());
                }
                // A missing threshold attribute throws NullPointerException from the BigDecimal
                // constructor.
                slas.get(fromRoot).add(new VersionedPOWrapper<POType.SLA, SLA>(Reference.resolve(rootContext, sla.getKey())
                        .getVersioningContext(), POType.SLA.cast(sla.getKey()), new SLA(metric,
                        new BigDecimal(sla.getValue().getAttributeValue("threshold")))));
            }
        }

        /** The SLAs on the metric a diagram (reached from the root through the path) names. */
        public Collection<VersionedPOWrapper<POType.SLA, SLA>> getSLAs(DependencyPath path, Reference<POType.Metric> metric) {
            // An unknown metric gives an empty list, never null.
            List<VersionedPOWrapper<POType.SLA, SLA>> found = slas.get(Reference.prepend(path, metric));
            return found == null ? Collections.<VersionedPOWrapper<POType.SLA, SLA>>emptyList() : found;
        }
    }

    public interface EnvironmentAdapter {
        SortedMetrics getSortedMetrics();

        Collection<VersionedPOWrapper<POType.SLA, SLA>> getMetricSLAs(Reference<POType.Metric> localMetricRef);

        void warn(String message);

        BigDecimal evaluateScript(String script);

        /** 1 when the flow object ran more times than param, else 0. */
        BigDecimal evaluateParametricScript(String script, BigDecimal param);
    }

    public interface MetricSink {
        /**
         * Called once per named metric, before any SLA traversals for that metric.
         */
        void metricValue(Metric metric, BigDecimal value);

        /**
         * violationLevel is value minus targetValue as a double, and always above zero.
         */
        void metricThresholdSLATraversal(VersionedPOWrapper<POType.SLA, SLA> sla, double violationLevel, Metric metric,
                BigDecimal targetValue, BigDecimal value);
    }
}
