package com.alvilin.bpd.component.flowcomponent.activity.worker;

import com.alvilin.client.persistence.TaskFactory;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.core.TeamWorksException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

/**
 * Picks the user of a group that a task is routed to; returns the user's name. Round robin keeps, in the
 * table LSW_TASK_ROUTER, the user last given a task of each activity.
 */
public class TaskRouterDAO {
    private final SimpleJdbcTemplate jdbc;

    public TaskRouterDAO(SimpleJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * The user with the fewest open tasks; of several, the one with the lowest id.
     */
    public String getUserUsingLoadBalance(Collection<ID<POType.User>> userIds) throws TeamWorksException {
        ID<POType.User> best = null;
        int fewest = Integer.MAX_VALUE;
        // Users are visited in ascending id order, and only a strictly smaller count replaces the
        // best, so ties go to the lowest id. An empty collection leaves best null, and getUserName
        // then throws.
        for (BigDecimal userId : sorted(userIds)) {
            int open = TaskFactory.getInstance().countOpenTasks(ID.get(POType.User, userId));
            if (open < fewest) {
                best = ID.get(POType.User, userId);
                fewest = open;
            }
        }
        return getUserName(best);
    }

    /**
     * The user after (by id, wrapping round) the one last given a task of the activity.
     */
    public synchronized String getUserUsingRoundRobin(Collection<ID<POType.User>> userIds, String activityBpmnObjectId)
            throws TeamWorksException {
        List<BigDecimal> ids = sorted(userIds);
        List<BigDecimal> last = jdbc.getJdbcOperations().queryForList(
                "SELECT LAST_USER_ID FROM LSW_TASK_ROUTER WHERE ACTIVITY_ID = ?", BigDecimal.class, activityBpmnObjectId);
        // The lowest id is the default. It is also the wrap-round choice when no user is stored or
        // no id is above the stored one. Example: ids 3, 7 and 9 with 7 stored gives 9; with 9
        // stored it gives 3. An empty group gives null, which throws.
        BigDecimal next = ids.isEmpty() ? null : ids.get(0);
        for (BigDecimal id : ids) {
            if (!last.isEmpty() && id.compareTo(last.get(0)) > 0) {
                next = id;
                break;
            }
        }
        // The name is looked up before the row is merged, so a failed lookup stores nothing.
        String name = getUserName(ID.get(POType.User, next));
        jdbc.update("MERGE INTO LSW_TASK_ROUTER (ACTIVITY_ID, LAST_USER_ID) KEY (ACTIVITY_ID) VALUES (?, ?)",
                activityBpmnObjectId, next);
        return name;
    }

    private static List<BigDecimal> sorted(Collection<ID<POType.User>> userIds) {
        List<BigDecimal> ids = new ArrayList<BigDecimal>();
        for (ID<POType.User> userId : userIds) {
            ids.add(ID.getBigDecimal(userId));
        }
        // Both routers depend on ascending order: round robin for "next after", load balance for
        // ties.
        Collections.sort(ids);
        return ids;
    }

    private String getUserName(ID<POType.User> userId) throws TeamWorksException {
        if (userId == null) {
            throw new TeamWorksException("The group has no user to route the task to");
        }
        return jdbc.queryForObject("SELECT USER_NAME FROM LSW_USR_XREF WHERE USER_ID = ?", String.class,
                ID.getBigDecimal(userId));
    }
}
