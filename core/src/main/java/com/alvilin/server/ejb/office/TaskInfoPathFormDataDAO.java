/*
 * Stores and loads one serialized TaskInfoPathFormData per task id through DbUtils, always against
 * the same table.
 */
package com.alvilin.server.ejb.office;

import com.alvilin.core.TeamWorksException;
import com.alvilin.utility.db.DbUtils;

import java.math.BigDecimal;

/**
 * The InfoPath form data of the tasks, serialized in the table LSW_TASK_INFOPATH_DATA.
 */
public final class TaskInfoPathFormDataDAO {
    private TaskInfoPathFormDataDAO() {
    }

    public static void save(BigDecimal taskId, TaskInfoPathFormData data, boolean isNew) throws TeamWorksException {
        // isNew is passed through unchanged, so the caller decides whether the task's row is new.
        DbUtils.saveTaskData("LSW_TASK_INFOPATH_DATA", taskId, data, isNew);
    }

    public static TaskInfoPathFormData findByTaskId(BigDecimal taskId) {
        // The stored object is cast to TaskInfoPathFormData, so a row holding any other class
        // fails with ClassCastException.
        return (TaskInfoPathFormData) DbUtils.findTaskData("LSW_TASK_INFOPATH_DATA", taskId);
    }
}
