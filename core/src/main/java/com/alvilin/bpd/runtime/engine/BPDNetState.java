package com.alvilin.bpd.runtime.engine;

import com.alvilin.bpd.model.bpmn.BpmnObjectId;
import com.alvilin.bpd.runtime.BPDInstanceId;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * The net state of an instance: its tokens, how often each flow object ran, the owners of the lanes (the
 * users who completed their last tasks) and the tokens that wait at parallel joins.
 */
public class BPDNetState implements Serializable {
    private static final long serialVersionUID = 1L;

    private final BPDInstanceId instanceId;
    /**
     * Token ids start at 1 and only grow. The counter belongs to one net state, so ids are unique
     * only within the instance.
     */
    private int lastTokenId;
    private final Map<BpmnObjectId, Integer> executionCounts = new HashMap<BpmnObjectId, Integer>();
    private final Map<BpmnObjectId, BigDecimal> laneOwners = new HashMap<BpmnObjectId, BigDecimal>();
    private final Map<String, Integer> joinArrivals = new HashMap<String, Integer>();

    BPDNetState(BPDInstanceId instanceId) {
        this.instanceId = instanceId;
    }

    public BPDToken createToken(BpmnObjectId flowObjectId) {
        return new BPDToken(instanceId, ++lastTokenId, flowObjectId);
    }

    public void incrementExecutionCount(BpmnObjectId flowObjectId) {
        executionCounts.put(flowObjectId, getExecutionCount(flowObjectId) + 1);
    }

    public int getExecutionCount(BpmnObjectId flowObjectId) {
        Integer count = executionCounts.get(flowObjectId);
        // A flow object that never ran counts as 0.
        return count == null ? 0 : count;
    }

    public BigDecimal getLaneOwner(BpmnObjectId lane) {
        return laneOwners.get(lane);
    }

    public void setLaneOwner(BpmnObjectId lane, BigDecimal userId) {
        laneOwners.put(lane, userId);
    }

    /** Counts a token arriving at the join; true when one has arrived for each incoming flow. */
    boolean join(String join, int incomingFlows) {
        Integer arrived = joinArrivals.get(join);
        // With 3 incoming flows, the first two arrivals store 1 and 2 and return false. The third
        // returns true and removes the entry, so the join can fire again. With 1 flow or fewer, it
        // fires on the first arrival.
        arrived = arrived == null ? 1 : arrived + 1;
        if (arrived < incomingFlows) {
            joinArrivals.put(join, arrived);
            return false;
        }
        joinArrivals.remove(join);
        return true;
    }
}
