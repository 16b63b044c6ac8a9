/*
 * Keeps snapshots in a concurrent map keyed by snapshot id. It answers lookups by project id, by
 * project short name and snapshot name, and for a project's default snapshot. Lookups by short
 * name first find the project through ProjectFactory, then scan every stored snapshot for that
 * project id, so each call walks the whole map. It also makes acronyms unique within a project by
 * numbering repeats.
 */
package com.alvilin.client.persistence;

import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.core.TeamWorksException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the snapshots of the projects.
 */
public class SnapshotFactory {
    private static final SnapshotFactory instance = new SnapshotFactory();

    private final Map<ID<POType.Snapshot>, Snapshot> snapshots = new ConcurrentHashMap<ID<POType.Snapshot>, Snapshot>();

    public static SnapshotFactory getInstance() {
        return instance;
    }

    public Snapshot findQuietlyByPrimaryKey(ID<POType.Snapshot> id) {
        return snapshots.get(id);
    }

    /**
     * Saving again under the same id replaces the earlier snapshot.
     */
    public void save(Snapshot snapshot) throws TeamWorksException {
        snapshots.put(snapshot.getId(), snapshot);
    }

    public List<Snapshot> findAll() {
        return new ArrayList<Snapshot>(snapshots.values());
    }

    public List<Snapshot> findByProjectId(ID<POType.Project> projectId) {
        List<Snapshot> result = new ArrayList<Snapshot>();
        for (Snapshot snapshot : snapshots.values()) {
            if (snapshot.getProjectId().equals(projectId)) {
                result.add(snapshot);
            }
        }
        return result;
    }

    public Snapshot findByNameInProject(String projectShortName, String snapshotName) throws TeamWorksException {
        // An unknown short name gives an empty list, so the result is null rather than an
        // exception. A null snapshot name throws as soon as there is a snapshot to compare.
        for (Snapshot snapshot : findByProjectShortName(projectShortName)) {
            if (snapshotName.equals(snapshot.getName())) {
                return snapshot;
            }
        }
        return null;
    }

    /**
     * The context of the default snapshot of the project with the short name, or null.
     */
    public VersioningContext findVCInProject(String projectShortName) {
        for (Snapshot snapshot : findByProjectShortName(projectShortName)) {
            // If several snapshots are marked as default, the first one met in map order wins.
            if (snapshot.getIsDefault()) {
                return VersioningContext.forSnapshot(snapshot.getId());
            }
        }
        return null;
    }

    private List<Snapshot> findByProjectShortName(String projectShortName) {
        Project project = ProjectFactory.getInstance().findByShortName(projectShortName);
        // An unknown short name yields an immutable empty list instead of null.
        return project == null ? Collections.<Snapshot>emptyList() : findByProjectId(project.getId());
    }

    /**
     * The initials of the snapshot name's words, numbered when the project has that acronym already.
     */
    public String genUniqueSnapshotAcronym(ID<POType.Project> projectId, String snapshotName) throws TeamWorksException {
        StringBuilder initials = new StringBuilder();
        // Splits the trimmed name on runs of whitespace. A blank name yields one empty word, which
        // the length check skips, so the initials come out empty.
        for (String word : snapshotName.trim().split("\\s+")) {
            if (word.length() > 0) {
                initials.append(Character.toUpperCase(word.charAt(0)));
            }
        }
        String acronym = initials.toString();
        int number = 2;
        // For "Release Candidate" the initials are "RC". If a snapshot of the project already has
        // "RC", the loop tries "RC2", then "RC3", and so on until the value is free.
        while (hasAcronym(projectId, acronym)) {
            // The post-increment means numbering starts at 2, never 1.
            acronym = initials.toString() + number++;
        }
        // The acronym is not reserved here; it counts as taken only once a snapshot that carries
        // it is saved.
        return acronym;
    }

    private boolean hasAcronym(ID<POType.Project> projectId, String acronym) {
        for (Snapshot snapshot : findByProjectId(projectId)) {
            // The comparison is case-sensitive, and a snapshot with a null acronym never matches.
            if (acronym.equals(snapshot.getAcronym())) {
                return true;
            }
        }
        return false;
    }
}
