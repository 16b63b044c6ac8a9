package com.alvilin.client.delegate.common;

import com.alvilin.client.persistence.common.ID;

/**
 * An object of a snapshot, as its tree of objects shows it.
 */
public interface TWTreeElement<T> {
    /**
     * T ties the id to the kind of object, for example POType.UCA for a UCA.
     */
    ID<T> getId();
}
