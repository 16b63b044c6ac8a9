/*
 * Keeps projects in a concurrent map keyed by project id. It offers a lenient lookup that returns
 * null, a strict one that throws, and a linear search by short name that SnapshotFactory uses to
 * reach a project's snapshots.
 */
package com.alvilin.client.persistence;

import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.core.TeamWorksException;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the projects (process apps and toolkits) of the server.
 */
public class ProjectFactory {
    private static final ProjectFactory instance = new ProjectFactory();

    private final Map<ID<POType.Project>, Project> projects = new ConcurrentHashMap<ID<POType.Project>, Project>();

    public static ProjectFactory getInstance() {
        return instance;
    }

    public Project findQuietlyByPrimaryKey(ID<POType.Project> id, boolean forUpdate) {
        // The forUpdate flag is not read. An unknown id gives null.
        return projects.get(id);
    }

    public Project findByPrimaryKey(ID<POType.Project> id) throws TeamWorksException {
        Project project = projects.get(id);
        // Unlike the lookup above, a missing project is an error here.
        if (project == null) {
            throw new TeamWorksException("Project " + id + " not found");
        }
        return project;
    }

    public Project findByShortName(String shortName) {
        for (Project project : projects.values()) {
            // Calling equals on the argument means a null short name throws, while a project with
            // no short name simply fails to match. If two projects share a short name, the one
            // found depends on map iteration order.
            if (shortName.equals(project.getShortName())) {
                return project;
            }
        }
        return null;
    }

    public Iterable<Project> findAll() throws TeamWorksException {
        // The result is a copy, so callers can iterate over it while other threads save.
        return new ArrayList<Project>(projects.values());
    }

    public void internalSave(Project project) throws TeamWorksException {
        // Keyed by the project's own id, so saving a project again with the same id replaces the
        // earlier object.
        projects.put(project.getId(), project);
    }
}
