/*
 * Stores and loads one serialized ExternalTaskData per task id through DbUtils, always against the
 * same table.
 */
package com.alvilin.server.ejb.externalclient;

import com.alvilin.core.TeamWorksException;
import com.alvilin.utility.db.DbUtils;

import java.math.BigDecimal;

/**
 * The external task data of the tasks, serialized in the table LSW_EXT_TASK_DATA.
 */
public final class ExternalTaskDataDAO {
    private ExternalTaskDataDAO() {
    }

    public static void save(BigDecimal taskId, ExternalTaskData data, boolean isNew) throws TeamWorksException {
        // isNew is passed through unchanged, so the caller decides whether the task's row is new.
        DbUtils.saveTaskData("LSW_EXT_TASK_DATA", taskId, data, isNew);
    }

    public static ExternalTaskData findByTaskId(BigDecimal taskId) {
        // The stored object is cast to ExternalTaskData, so a row holding any other class fails
        // with ClassCastException.
        return (ExternalTaskData) DbUtils.findTaskData("LSW_EXT_TASK_DATA", taskId);
    }
}
