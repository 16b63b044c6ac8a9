/*
 * Tests startup infrastructure: configuration values come from the shipped settings, and a
 * properties file named by a system property overrides only the keys it lists. The Registry builds
 * each object once and returns the same instance on later lookups, including a JDBC template for
 * the database.
 */
package com.alvilin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alvilin.client.RegistryConstants;
import com.alvilin.core.config.TWConfiguration;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public class StartTest {
    @Test
    public void settingsComeFromTheShippedFileAndTheFileThePropertyNames() throws Exception {
        // Values from the shipped settings, used as the baseline before any override.
        assertEquals("ProcessServer1", TWConfiguration.getInstance().getCommon().getProcessServerId().getName());
        assertTrue(TWConfiguration.getInstance().getCommon().getPerformanceServerCommunication().isEnabled());

        // The temp file overrides one key only.
        File file = File.createTempFile("settings", ".properties");
        FileWriter writer = new FileWriter(file);
        writer.write("common.performance-server-communication.enabled=false\n");
        writer.close();
        // TWConfiguration looks up the file named by this system property.
        System.setProperty(TWConfiguration.SETTINGS_PROPERTY, file.getPath());
        try {
            assertFalse(TWConfiguration.getInstance().getCommon().getPerformanceServerCommunication().isEnabled());
            // A key not named in the override file keeps its shipped value.
            assertEquals("ProcessServer1", TWConfiguration.getInstance().getCommon().getProcessServerId().getName());
        } finally {
            // Clearing the property in finally keeps the override from leaking into other tests,
            // and the file is removed too.
            System.clearProperty(TWConfiguration.SETTINGS_PROPERTY);
            file.delete();
        }
        // Once the property is cleared, the shipped value is seen again.
        assertTrue(TWConfiguration.getInstance().getCommon().getPerformanceServerCommunication().isEnabled());
    }

    @Test
    public void theRegistryBuildsItsObjectsOnFirstLookup() {
        Object lookup = Registry.getInstance().getObject(RegistryConstants.VERSION_SUMMARY_ID_LOOKUP);
        // A second lookup returns the same instance, so the object is built only once.
        assertSame(lookup, Registry.getInstance().getObject(RegistryConstants.VERSION_SUMMARY_ID_LOOKUP));
        SimpleJdbcTemplate jdbc = (SimpleJdbcTemplate) Registry.getInstance().getObject(
                com.alvilin.server.RegistryConstants.JDBC_TEMPLATE);
        // The table exists and starts empty in the test database.
        assertEquals(0, jdbc.queryForInt("SELECT COUNT(*) FROM LSW_PERF_DATA_TRANSFER"));
    }
}
