package com.alvilin.server.ejb.office;

import com.alvilin.client.persistence.common.DAOHelper;
import com.alvilin.core.Registry;
import com.alvilin.core.TeamWorksException;
import com.alvilin.server.RegistryConstants;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.springframework.util.SerializationUtils;

/**
 * The InfoPath form data of the tasks, serialized in the table LSW_TASK_INFOPATH_DATA.
 */
public final class TaskInfoPathFormDataDAO {
    private TaskInfoPathFormDataDAO() {
    }

    /**
     * Stores the data of a new task, or replaces the data of a task that has it.
     */
    public static void save(BigDecimal taskId, TaskInfoPathFormData data, boolean isNew) throws TeamWorksException {
        SimpleJdbcTemplate jdbc = (SimpleJdbcTemplate) Registry.getInstance().getObject(RegistryConstants.JDBC_TEMPLATE);
        byte[] bytes = DAOHelper.serializeObject(data);
        if (isNew) {
            jdbc.update("INSERT INTO LSW_TASK_INFOPATH_DATA (TASK_ID, DATA) VALUES (?, ?)", taskId, bytes);
        } else if (jdbc.update("UPDATE LSW_TASK_INFOPATH_DATA SET DATA = ? WHERE TASK_ID = ?", bytes, taskId) == 0) {
            throw new TeamWorksException("Task " + taskId + " has no InfoPath form data");
        }
    }

    /**
     * The data of the task, or null.
     */
    public static TaskInfoPathFormData findByTaskId(BigDecimal taskId) {
        SimpleJdbcTemplate jdbc = (SimpleJdbcTemplate) Registry.getInstance().getObject(RegistryConstants.JDBC_TEMPLATE);
        List<byte[]> data = jdbc.getJdbcOperations()
                .queryForList("SELECT DATA FROM LSW_TASK_INFOPATH_DATA WHERE TASK_ID = ?", byte[].class, taskId);
        return data.isEmpty() ? null : (TaskInfoPathFormData) SerializationUtils.deserialize(data.get(0));
    }
}
