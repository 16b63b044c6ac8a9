/*
 * Reads the server settings once per settings-file path and serves them through small view objects
 * grouped by key prefix. getInstance rebuilds the singleton whenever the system property names a
 * different file, or starts or stops naming one, so a changed property takes effect on the next
 * lookup. Holders of an old instance keep its old settings. Each view getter reads the shared
 * Properties on every call, trims the value, and throws an unchecked error when the key is absent.
 * The views keep no state of their own beyond their enclosing instance.
 */
package com.alvilin.core.config;

import com.alvilin.core.TeamWorksRuntimeException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The server's settings: the shipped file twconfiguration.properties, overridden by the settings of the file
 * that the system property com.alvilin.settings names.
 */
public class TWConfiguration {
    public static final String SETTINGS_PROPERTY = "com.alvilin.settings";
    private static final String SHIPPED_SETTINGS = "twconfiguration.properties";

    private static TWConfiguration instance;

    private final String source;
    private final Properties settings = new Properties();

    /**
     * Shipped defaults load first and the override file second, so a key present in both ends up
     * with the override's value.
     */
    private TWConfiguration(String source) {
        this.source = source;
        try {
            load(TWConfiguration.class.getClassLoader().getResourceAsStream(SHIPPED_SETTINGS));
            if (source != null) {
                // A missing or unreadable override file throws an IOException, which the catch
                // rethrows unchecked.
                load(new FileInputStream(source));
            }
        } catch (IOException e) {
            throw TeamWorksRuntimeException.asTeamWorksRuntimeException(e);
        }
    }

    public static synchronized TWConfiguration getInstance() {
        String source = System.getProperty(SETTINGS_PROPERTY);
        // Rebuilds when no instance exists or when the path differs, compared null-safely. For
        // example, an unset property with a cached null source keeps the instance, while
        // "a.properties" against a cached null rebuilds it.
        if (instance == null || (source == null ? instance.source != null : !source.equals(instance.source))) {
            instance = new TWConfiguration(source);
        }
        return instance;
    }

    /**
     * Closes the stream even when parsing fails, so no stream stays open.
     */
    private void load(InputStream in) throws IOException {
        try {
            settings.load(in);
        } finally {
            in.close();
        }
    }

    /**
     * Surrounding whitespace is trimmed, so "true " still reads as on.
     */
    private String get(String key) {
        String value = settings.getProperty(key);
        if (value == null) {
            throw new TeamWorksRuntimeException("The setting " + key + " is missing");
        }
        return value.trim();
    }

    private boolean isOn(String key) {
        // Any value other than "true", in any letter case, reads as off rather than as an error;
        // this includes "yes" and "1".
        return Boolean.parseBoolean(get(key));
    }

    /**
     * Returns a new view on each call. The view reads through to this instance's settings, so it
     * stays tied to this instance even after getInstance replaces it.
     */
    public Common getCommon() {
        return new Common();
    }

    public Server getServer() {
        return new Server();
    }

    public class Common {
        public PerformanceServerCommunication getPerformanceServerCommunication() {
            return new PerformanceServerCommunication();
        }

        public ProcessServerId getProcessServerId() {
            return new ProcessServerId();
        }

        public int getDefaultVersionedPoCacheSize() {
            // A non-numeric value throws NumberFormatException on every call.
            return Integer.parseInt(get("common.default-versioned-po-cache-size"));
        }

        public boolean isPoCacheEnabled() {
            return isOn("common.po-cache-enabled");
        }

        public boolean isMonitorEventEmissionEnabled() {
            return isOn("common.monitor-event-emission.enabled");
        }
    }

    public class PerformanceServerCommunication {
        public boolean isEnabled() {
            return isOn("common.performance-server-communication.enabled");
        }
    }

    public class ProcessServerId {
        public String getName() {
            return get("common.process-server-id.name");
        }
    }

    public class Server {
        public PerformanceDataSql getPerformanceDataSql() {
            return new PerformanceDataSql();
        }

        public BpdEngine getBpdEngine() {
            return new BpdEngine();
        }

        public boolean isRepository() {
            return isOn("server.repository");
        }

        public WorkSchedule getWorkSchedule() {
            return new WorkSchedule();
        }
    }

    public class WorkSchedule {
        public String getWorkingDays() {
            return get("server.work-schedule.working-days");
        }

        public String getStartOfDay() {
            return get("server.work-schedule.start-of-day");
        }

        public String getEndOfDay() {
            return get("server.work-schedule.end-of-day");
        }

        public String getTimeZone() {
            return get("server.work-schedule.time-zone");
        }

        public String getHolidays() {
            return get("server.work-schedule.holidays");
        }
    }

    public class PerformanceDataSql {
        public String getInsertStatement() {
            return get("server.performance-data-sql.insert-statement");
        }
    }

    public class BpdEngine {
        public String getFindIntermediateMessagesForUcaQuery() {
            return get("server.bpd-engine.find-intermediate-messages-for-uca-query");
        }

        public String getFindStartMessagesForSnapshotQuery() {
            return get("server.bpd-engine.find-start-messages-for-snapshot-query");
        }

        public boolean isAutorunSystemlaneTasksOnResume() {
            return isOn("server.bpd-engine.autorun-systemlane-tasks-on-resume");
        }

        public String getUserToCreateTask() {
            return get("server.bpd-engine.user-to-create-task");
        }

        public String getUserToCloseTask() {
            return get("server.bpd-engine.user-to-close-task");
        }
    }
}
