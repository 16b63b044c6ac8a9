package com.alvilin.server.ejb.externalclient;

import com.alvilin.client.persistence.common.DAOHelper;
import com.alvilin.core.Registry;
import com.alvilin.core.TeamWorksException;
import com.alvilin.server.RegistryConstants;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.springframework.util.SerializationUtils;

/**
 * The external task data of the tasks, serialized in the table LSW_EXT_TASK_DATA.
 */
public final class ExternalTaskDataDAO {
    private ExternalTaskDataDAO() {
    }

    /**
     * Stores the data of a new task, or replaces the data of a task that has it.
     */
    public static void save(BigDecimal taskId, ExternalTaskData data, boolean isNew) throws TeamWorksException {
        SimpleJdbcTemplate jdbc = (SimpleJdbcTemplate) Registry.getInstance().getObject(RegistryConstants.JDBC_TEMPLATE);
        byte[] bytes = DAOHelper.serializeObject(data);
        if (isNew) {
            jdbc.update("INSERT INTO LSW_EXT_TASK_DATA (TASK_ID, DATA) VALUES (?, ?)", taskId, bytes);
        } else if (jdbc.update("UPDATE LSW_EXT_TASK_DATA SET DATA = ? WHERE TASK_ID = ?", bytes, taskId) == 0) {
            throw new TeamWorksException("Task " + taskId + " has no external task data");
        }
    }

    /**
     * The data of the task, or null.
     */
    public static ExternalTaskData findByTaskId(BigDecimal taskId) {
        SimpleJdbcTemplate jdbc = (SimpleJdbcTemplate) Registry.getInstance().getObject(RegistryConstants.JDBC_TEMPLATE);
        List<byte[]> data = jdbc.getJdbcOperations()
                .queryForList("SELECT DATA FROM LSW_EXT_TASK_DATA WHERE TASK_ID = ?", byte[].class, taskId);
        return data.isEmpty() ? null : (ExternalTaskData) SerializationUtils.deserialize(data.get(0));
    }
}
