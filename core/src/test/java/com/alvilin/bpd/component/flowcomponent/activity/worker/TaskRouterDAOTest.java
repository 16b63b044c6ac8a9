/*
 * Tests the task router's two ways of picking a user from a list. Load balance counts open tasks
 * saved through TaskUtil, and round robin keeps a separate position for each activity key. Both
 * tests use the registry's DAO and expect user 2 to come back as alice and user 3 as bob.
 */
package com.alvilin.bpd.component.flowcomponent.activity.worker;

import static org.junit.Assert.assertEquals;

import com.alvilin.client.persistence.Task;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.core.Registry;
import com.alvilin.server.PsRegistryConstants;
import com.alvilin.server.core.TaskCore;
import com.alvilin.server.core.TaskUtil;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TaskRouterDAOTest {
    private static final ID<POType.User> ALICE = ID.get(POType.User, "2");
    private static final ID<POType.User> BOB = ID.get(POType.User, "3");

    private final TaskRouterDAO dao = (TaskRouterDAO) Registry.getInstance().getObject(PsRegistryConstants.DAO_TASK_ROUTER);
    private final List<ID<POType.User>> users = Arrays.asList(BOB, ALICE);

    private static Task openTask(ID<POType.User> user) {
        Task task = new Task(user, null, "Review", null, null, null, null, "act");
        TaskUtil.saveTask(task);
        return task;
    }

    @Test
    public void loadBalanceGivesTheUserWithFewestOpenTasks() throws Exception {
        // With both open-task counts at 0, the test expects alice, even though BOB is first in the
        // list.
        assertEquals("alice", dao.getUserUsingLoadBalance(users));
        Task first = openTask(ALICE);
        assertEquals("bob", dao.getUserUsingLoadBalance(users));
        openTask(BOB);
        openTask(ALICE);
        // The counts are now alice 2 and bob 1, so bob is expected.
        assertEquals("bob", dao.getUserUsingLoadBalance(users));

        // After first moves to status 32, the test expects alice again, so a task in that status
        // no longer counts against her.
        TaskCore.changeTaskStatus("32", TaskUtil.getTask(first.getId()), new BigDecimal(1), false);
        assertEquals("32", TaskUtil.getTask(first.getId()).getStatus());
        assertEquals("alice", dao.getUserUsingLoadBalance(users));
    }

    @Test
    public void roundRobinGivesTheNextUserPerActivity() throws Exception {
        assertEquals("alice", dao.getUserUsingRoundRobin(users, "rr-1"));
        assertEquals("bob", dao.getUserUsingRoundRobin(users, "rr-1"));
        // Key rr-2 starts its own rotation at alice, and rr-1 wraps back to alice after bob, so
        // each key's position is kept apart.
        assertEquals("alice", dao.getUserUsingRoundRobin(users, "rr-2"));
        assertEquals("alice", dao.getUserUsingRoundRobin(users, "rr-1"));
    }
}
