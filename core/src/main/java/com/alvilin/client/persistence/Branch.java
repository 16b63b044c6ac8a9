/*
 * A project's branch, keyed by its own id and by the project id given at construction, with a
 * name, description and acronym that can be set.
 */
package com.alvilin.client.persistence;

import com.alvilin.client.persistence.common.AbstractPO;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;

public class Branch extends AbstractPO<POType.Branch> {
    private static final long serialVersionUID = 1L;

    /**
     * Final, so a branch never moves to another project; only the name, description and acronym
     * change after construction.
     */
    private final ID<POType.Project> projectId;
    private String name;
    private String description;
    private String acronym;

    public Branch(ID<POType.Branch> id, ID<POType.Project> projectId) {
        super(id);
        this.projectId = projectId;
    }

    public ID<POType.Project> getProjectId() {
        return projectId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAcronym(String acronym) {
        this.acronym = acronym;
    }
}
