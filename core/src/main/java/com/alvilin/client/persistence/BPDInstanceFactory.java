/*
 * A single shared in-memory registry. create numbers records from 1 upward and stores them, and
 * findByPrimaryKey returns a stored record or throws for an id it never issued.
 */
package com.alvilin.client.persistence;

import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.core.TeamWorksException;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps the instance records; each new one gets the next instance id.
 */
public class BPDInstanceFactory {
    private static final BPDInstanceFactory instance = new BPDInstanceFactory();

    private final Map<ID<POType.BPDInstance>, BPDInstance> instances = new ConcurrentHashMap<ID<POType.BPDInstance>, BPDInstance>();
    /**
     * Starts at 0 and is incremented before each use, so the first id is 1 and the second is 2;
     * incrementAndGet keeps ids distinct across threads.
     */
    private final AtomicLong lastId = new AtomicLong();

    public static BPDInstanceFactory getInstance() {
        return instance;
    }

    public BPDInstance create() {
        BPDInstance record = new BPDInstance(ID.get(POType.BPDInstance, BigDecimal.valueOf(lastId.incrementAndGet())));
        // The record is stored before it is returned, so a later findByPrimaryKey with this id
        // finds it; nothing here removes records.
        instances.put(record.getId(), record);
        return record;
    }

    public BPDInstance findByPrimaryKey(ID<POType.BPDInstance> id) throws TeamWorksException {
        BPDInstance record = instances.get(id);
        if (record == null) {
            throw new TeamWorksException("Instance " + id + " not found");
        }
        return record;
    }
}
