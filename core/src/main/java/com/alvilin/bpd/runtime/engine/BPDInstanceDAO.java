package com.alvilin.bpd.runtime.engine;

import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.Reference;
import com.alvilin.core.Registry;
import com.alvilin.server.RegistryConstants;

import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

/**
 * The instances' rows in LSW_BPD_INSTANCE.
 */
public final class BPDInstanceDAO {
    private BPDInstanceDAO() {
    }

    /**
     * Writes the instance's row: its BPD and snapshot, name, status (Active, or Completed once ended) and due date.
     */
    public static void save(BPDExecutionContext context) {
        // The template is looked up in the registry on each save.
        SimpleJdbcTemplate jdbc = (SimpleJdbcTemplate) Registry.getInstance().getObject(RegistryConstants.JDBC_TEMPLATE);
        // MERGE keyed on BPD_INSTANCE_ID inserts the row on the first save and overwrites it
        // later. A save after the end therefore turns STATUS to Completed.
        jdbc.update("MERGE INTO LSW_BPD_INSTANCE (BPD_INSTANCE_ID, BPD_ID, SNAPSHOT_ID, INSTANCE_NAME, STATUS, DUE_DATE)"
                + " KEY (BPD_INSTANCE_ID) VALUES (?, ?, ?, ?, ?, ?)", context.getInstanceId().getData(),
                ID.getUUID(Reference.getTargetId(context.getStartingProcessRef())),
                ID.getUUID(context.getRootVersioningContext().getSnapshotId()), context.getInstanceName(),
                context.isEnded() ? "Completed" : "Active", context.getDueDate());
    }
}
