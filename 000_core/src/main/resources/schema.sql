-- Tables of the process server, in the embedded H2 database.

-- Tracking data queued for the performance server: one row per TrackingData, serialized.
CREATE TABLE LSW_PERF_DATA_TRANSFER (
  ID IDENTITY PRIMARY KEY,
  SYNC_ID VARCHAR(128) NOT NULL,
  DATA BLOB NOT NULL,
  QUEUED_ON TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

-- The message events of the stored BPDs; the ids are the values of the objects' ids.
CREATE TABLE LSW_BPD_EVENT (
  EVENT_ID VARCHAR(128) NOT NULL,
  SNAPSHOT_ID VARCHAR(128) NOT NULL,
  BPD_ID VARCHAR(128) NOT NULL,
  FLOW_OBJECT_ID VARCHAR(128) NOT NULL,
  UCA_ID VARCHAR(128) NOT NULL,
  CORRELATION_PARAM_ID VARCHAR(128),
  IS_START CHAR(1) NOT NULL,
  IS_DURABLE CHAR(1) NOT NULL
);
