/*
 * Collects project-id filters and, from an iterable of snapshots, keeps those that every collected
 * filter accepts, preserving input order.
 */
package com.alvilin.server.ejb.persistence;

import com.alvilin.client.persistence.Snapshot;

import java.util.ArrayList;
import java.util.List;

/**
 * A search's filter: the snapshots that all its extra filters accept, in the order given.
 */
public class SortedFilter {
    private final List<FindByProjectIdFilter> extraFilters = new ArrayList<FindByProjectIdFilter>();

    public void addExtraFilter(FindByProjectIdFilter filter) {
        extraFilters.add(filter);
    }

    public List<Snapshot> apply(Iterable<Snapshot> snapshots) {
        List<Snapshot> result = new ArrayList<Snapshot>();
        for (Snapshot snapshot : snapshots) {
            boolean accepted = true;
            for (FindByProjectIdFilter filter : extraFilters) {
                // &= does not short-circuit, so every filter's accepts runs even after one has
                // rejected the snapshot. With no filters, every snapshot is kept.
                accepted &= filter.accepts(snapshot);
            }
            if (accepted) {
                result.add(snapshot);
            }
        }
        return result;
    }
}
