package com.alvilin.client.persistence.common;

import java.io.Serializable;

/**
 * Base of the persistent objects: an id, and whether the instance was handed out from a cache.
 */
public abstract class AbstractPO<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private ID<T> id;
    /**
     * Only read by toString here.
     */
    private boolean fromCache;

    protected AbstractPO(ID<T> id) {
        this.id = id;
    }

    public ID<T> getId() {
        return id;
    }

    public void setFromCache(boolean fromCache) {
        this.fromCache = fromCache;
    }

    @Override
    public String toString() {
        // Example: a subclass named Project with id Project.7 handed out from a cache prints
        // "Project[Project.7, cached]".
        return getClass().getSimpleName() + "[" + id + (fromCache ? ", cached" : "") + "]";
    }
}
