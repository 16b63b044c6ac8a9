/*
 * Turns a tracked-values record into a TrackingData tree, logs it, and stores it for transfer to
 * the performance server. queueForTransfer is the only entry point: it checks the configuration
 * switch and the starting process, then builds the tree, logs both record and tree as XML, and
 * inserts the serialized tree. createTrackingData nests SystemData, Task, an optional Group with
 * one Point, and one Field per tracked value. The static logger and the version lookup fetched
 * from the Registry are shared by every instance.
 */
package com.alvilin.server.queue;

import com.ibm.ffdc.Manager;
import com.alvilin.api.tracking.data.Field;
import com.alvilin.api.tracking.data.Group;
import com.alvilin.api.tracking.data.ParentTasks;
import com.alvilin.api.tracking.data.Point;
import com.alvilin.api.tracking.data.SystemData;
import com.alvilin.api.tracking.data.Task;
import com.alvilin.api.tracking.data.TrackingData;
import com.alvilin.client.PsRegistryConstants;
import com.alvilin.client.persistence.VersionDetailsLookup;
import com.alvilin.client.persistence.common.DAOHelper;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.versioning.VersionDetails;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.component.trackingpoint.worker.TrackedValuesRecord;
import com.alvilin.core.Registry;
import com.alvilin.core.TeamWorksException;
import com.alvilin.core.TrackingUUID;
import com.alvilin.core.XMLUtilities;
import com.alvilin.core.config.TWConfiguration;
import com.alvilin.logger.WLELoggerConstants;
import com.alvilin.server.monitor.MonitorEventHelper;
import com.alvilin.utility.ThunderdomeMarker;
import com.alvilin.utility.WLELoggerUtils;
import com.alvilin.utility.db.DbUtils;
import com.alvilin.utility.db.SpringConnectionFactory;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.exolab.castor.xml.Marshaller;
import org.jdom.input.DOMBuilder;
import org.w3c.dom.Document;

public class TransferQueue
{

	/**
	 * Message keys passed to the WLE logging helpers, such as SERVER_QUEUEFORTRANSFER_TURNEDOFF,
	 * are resolved through the named resource bundle.
	 */
	private static Logger logger = Logger.getLogger(WLELoggerConstants.WLE_LOGGER, "WLEPIIMessages");
	private static final String CLASS_NAME = TransferQueue.class.getName();

	public static final String ERROR_COUNT_PROPERTY_NAME = "ErrorCount";

	/**
	 * Fetched once when the class is initialized; createTrackingData uses it to turn the root
	 * versioning context into a project id.
	 */
	private static VersionDetailsLookup versionDetailsLookup = (VersionDetailsLookup)
			Registry.getInstance().getObject(PsRegistryConstants.VERSION_DETAILS_LOOKUP);

	/**
	 * Queue the tracked values for transfer to the performance server. Does nothing
	 * if performance server communication is disabled or the record has no
	 * starting process.
	 * 
	 * @param valuesRecord
	 * @param errorCount
	 * @throws TeamWorksException
	 */
	public void queueForTransfer(final TrackedValuesRecord valuesRecord, long errorCount) throws TeamWorksException
	{
		final String METHOD_NAME = "queueForTransfer";
		// Checked before anything else, so when communication is disabled nothing is built, logged
		// as XML or inserted; only the warning naming the record is written.
		if (!TWConfiguration.getInstance().getCommon().getPerformanceServerCommunication().isEnabled())
		{
			WLELoggerUtils.logWarning(logger, "SERVER_QUEUEFORTRANSFER_TURNEDOFF", new Object[] { valuesRecord }, new RuntimeException());
			return;
		}

		if (logger.isLoggable(Level.FINE))
		{
			logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "queue(" + valuesRecord + ")");
		}

		// If there is no starting process, don't queue this data
		if ((valuesRecord.getStartingProcessGuid() == null) && (valuesRecord.getStartingProcessRef() == null))
		{
			if (logger.isLoggable(Level.FINE))
			{
				logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "queue() - no process so not transfering data");
			}
			return;
		}

		// Both log calls run before the insert, so with FINE enabled on the TrackingData logger, a
		// failure in XML conversion raises TeamWorksException and nothing is inserted.
		final TrackingData trackingData = createTrackingData(valuesRecord);
		logTrackedValuesRecord(valuesRecord);
		logTrackingData(trackingData);
		// put the trackingdata into the queue table
		insertIntoDatabase(trackingData);
	}

	/**
	 * Converts the TrackedValuesRecord into a TrackingData object.
	 */
	private TrackingData createTrackingData(TrackedValuesRecord trackedValuesRecord)
	{
		// The server name is used twice: as the SystemData name and as the source of the
		// synchronization id suffix.
		String processServerName = TWConfiguration.getInstance().getCommon().getProcessServerId().getName();
		final String METHOD_NAME = "createTrackingData";

		TrackingData trackingData = new TrackingData();

		// The sync id is of really an instance identifier. We use the tracking UUID
		// generator to produce
		// random identifiers. Those are (very) unlikely to collide with each other. By
		// appending a code
		// based on the name of the process server, we avoid having to worry about
		// collisions between
		// different process servers sending us data.
		String idString = trackedValuesRecord.getSynchronizationId();
		// An id already on the record is kept as is; only null triggers generation. The suffix is
		// the decimal hashCode, which can be negative, so a name hashing to -42 yields the UUID
		// followed by "-42".
		if (idString == null)
		{
			idString = TrackingUUID.getNextTrackingUUID() + Integer.toString(processServerName.hashCode());
		}
		trackingData.setSynchronizationId(idString);
		if (logger.isLoggable(Level.FINE))
		{
			logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Synchronization ID [" + idString + "] for trackedValuesRecord [" + trackedValuesRecord + "]");
		}

		SystemData systemData = new SystemData();
		trackingData.addSystemData(systemData);
		systemData.setName(processServerName);

		// Task related info:
		Task task = new Task();
		systemData.addTask(task);
		task.setEuid(trackedValuesRecord.getTaskId());

		// A null or empty EUID is recorded through FFDC with the record and the partly built data,
		// and traced at FINEST, but building continues and the task keeps that EUID.
		if (null == task.getEuid() || 1 > task.getEuid().length())
		{
			IllegalArgumentException illegal = new IllegalArgumentException("EUID is null in tracking data");
			Manager.Ffdc.log(illegal, this, TransferQueue.class.getSimpleName(), "0001",
					new Object[] { trackedValuesRecord, trackingData });

			Logger templog = Logger.getLogger("TrackingData");
			if (templog.isLoggable(Level.FINEST))
			{
				templog.logp(Level.FINEST, TransferQueue.class.getSimpleName(), "createTrackingData", "Missing EUID", illegal);
			}
		}

		// Snapshot id and project id both come from the same root versioning context.
		task.setSnapshotId(ID.toExternalString(VersioningContext.toSnapshot(trackedValuesRecord.getRootVersioningContext()).getSnapshotId()));

		VersionDetails versionDetails = (VersionDetails) versionDetailsLookup.lookup(trackedValuesRecord.getRootVersioningContext());
		task.setProjectId(ID.toExternalString(versionDetails.getProjectId()));

		BigDecimal userId = trackedValuesRecord.getUserId();
		String username = trackedValuesRecord.getUsername();
		// Either part may be missing and the colon is always kept, giving for example "12:alice",
		// "12:", ":alice", or null when both are missing; ':' + username is a String because the
		// right operand is a String.
		if (userId == null && username == null)
		{
			task.setUserId(null);
		}
		else if (userId == null)
		{
			task.setUserId(':' + username);
		}
		else if (username == null)
		{
			task.setUserId(userId + ":");
		}
		else
		{
			task.setUserId(userId + ":" + username);
		}
		// When called from queueForTransfer, a null GUID here means the starting process reference
		// is non-null, so String.valueOf in the else branch receives a real reference. The
		// starting process snapshot id is set only in the GUID branch.
		if (trackedValuesRecord.getStartingProcessGuid() != null)
		{
			task.setBpdName(trackedValuesRecord.getBpdName());
			task.setStartingProcessId(trackedValuesRecord.getStartingProcessGuid());
			task.setStartingProcessSnapshotId(
					ID.toExternalString(VersioningContext.toSnapshot(trackedValuesRecord.getStartingProcessContext()).getSnapshotId()));
		}
		else
		{
			String functionaleuid = trackedValuesRecord.getFunctionalTaskId();
			// The BPD name is copied only when the functional task id is non-null, does not start
			// with "X" and does not end with "a"; for example "T1b" copies it, while "X1b" and
			// "T1a" do not.
			if (functionaleuid != null && !functionaleuid.startsWith("X") && !functionaleuid.endsWith("a"))
			{
				ThunderdomeMarker.todoNeedsIssue("why is this codepath here?");
				task.setBpdName(trackedValuesRecord.getBpdName());
				task.setStartingProcessId(String.valueOf(trackedValuesRecord.getStartingProcessRef()));
			}
			else
			{
				task.setStartingProcessId(String.valueOf(trackedValuesRecord.getStartingProcessRef()));
			}
		}
		task.setActivityName(trackedValuesRecord.getActivityName());
		task.setCreatedByProcessItemId(trackedValuesRecord.getCreatedByProcessItemId());
		task.setCreationTime(trackedValuesRecord.getCreationTime());
		task.setStartTime(trackedValuesRecord.getStartTime());
		task.setEndTime(trackedValuesRecord.getEndTime());
		task.setStatus(String.valueOf(trackedValuesRecord.getStatus()));
		task.setAssignedGroupId(trackedValuesRecord.getAssignedGroupId());

		// ParentTasks is always attached, even when both the functional and parent task ids are
		// null.
		ParentTasks parentTasks = new ParentTasks();
		task.setParentTasks(parentTasks);
		parentTasks.setFunctionalTaskId(trackedValuesRecord.getFunctionalTaskId());
		parentTasks.setSuperTaskId(trackedValuesRecord.getParentTaskId());

		// tracking group related info:
		String groupEuid = trackedValuesRecord.getGroupExternalUniqueId();
		// Group, Point and Field elements are added only when the record has a group EUID, and
		// then exactly one group holding exactly one point.
		if (groupEuid != null)
		{
			Group group = new Group();
			task.addGroup(group);
			group.setEuid(trackedValuesRecord.getGroupExternalUniqueId());
			group.setSnapshotId(ID.toExternalString(VersioningContext.toSnapshot(trackedValuesRecord.getGroupVersioningContext()).getSnapshotId()));

			// tracking point related info:
			Point point = new Point();
			group.addPoint(point);
			point.setEuid(trackedValuesRecord.getPointExternalUniqueId());
			point.setSnapshotId(ID.toExternalString(VersioningContext.toSnapshot(trackedValuesRecord.getPointVersioningContext()).getSnapshotId()));
			point.setTimeStamp(trackedValuesRecord.getWhen());

			// The list is raw, so each element must be a TrackedValue or the cast throws
			// ClassCastException.
			List variables = trackedValuesRecord.getValues();
			for (int i = 0; i < variables.size(); ++i)
			{
				TrackedValuesRecord.TrackedValue trackedValue = (TrackedValuesRecord.TrackedValue) variables.get(i);

				// tracked variable related info:
				Field field = new Field();
				point.addField(field);
				field.setEuid(trackedValue.getExternalUniqueId());
				// Fields take the point's snapshot id instead of resolving a versioning context of
				// their own.
				field.setSnapshotId(point.getSnapshotId());
				field.setType(trackedValue.getType());
				field.setValue(trackedValue.getValue());
			}
		}
		return trackingData;
	}

	/**
	 * This logs the TrackedValuesRecord in xml format.
	 */
	private void logTrackedValuesRecord(final TrackedValuesRecord trackedValuesRecord) throws TeamWorksException
	{

		// Returns before any XML is produced unless FINE is enabled on the TrackedValuesRecord
		// logger, so normal runs skip the serialization cost.
		if (!Logger.getLogger("TrackedValuesRecord").isLoggable(Level.FINE))
		{
			return;
		}

		try
		{
			StringWriter stringWriter = new StringWriter();
			BufferedWriter bufferedWriter = new BufferedWriter(stringWriter);

			trackedValuesRecord.writeAsXML(bufferedWriter);
			// Without this flush, characters still held by the BufferedWriter would be missing
			// from the StringWriter buffer read next.
			bufferedWriter.flush();
			String xml = stringWriter.getBuffer().toString();
			xml = MonitorEventHelper.getPrettyXML(xml);
			Logger.getLogger("TrackedValuesRecord").fine("\n" + xml);
		}
		catch (IOException e)
		{
			// The IOException is wrapped so callers only see TeamWorksException.
			throw new TeamWorksException(e.getMessage(), e);
		}
	}

	private void logTrackingData(TrackingData trackingData) throws TeamWorksException
	{

		// Same guard as for the record: the tree is marshalled to XML only when FINE is enabled on
		// the TrackingData logger.
		if (!Logger.getLogger("TrackingData").isLoggable(Level.FINE))
		{
			return;
		}

		String xml = trackingDataToXMLString(trackingData);

		Logger.getLogger("TrackingData").fine("\n" + xml);
	}

	private String trackingDataToXMLString(TrackingData trackingData) throws TeamWorksException
	{
		final String METHOD_NAME = "trackingDataToXMLString";

		logger.entering(CLASS_NAME, METHOD_NAME, trackingData);

		String result = null;

		try
		{
			// Castor marshals the tree into an empty DOM document, which is converted to JDOM so
			// XMLUtilities can render it as a string.
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = docFactory.newDocumentBuilder();
			Document doc = builder.newDocument();

			Marshaller m = new Marshaller(doc);
			m.marshal(trackingData);

			DOMBuilder jdomBuilder = new DOMBuilder();
			result = XMLUtilities.getXMLAsString(jdomBuilder.build(doc), true, true, false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any failure in building, marshalling or rendering reaches the caller as a
			// TeamWorksException.
			throw TeamWorksException.asTeamWorksException(e);
		}

		logger.exiting(CLASS_NAME, METHOD_NAME, result);

		return result;
	}

	/**
	 * Inserts the serialized tracking data using the configured performance data
	 * insert statement.
	 * 
	 * @param trackingData
	 * @throws TeamWorksException
	 */
	private void insertIntoDatabase(final TrackingData trackingData) throws TeamWorksException
	{

		// Serialization happens before executeInTransaction is called, so a serialization failure
		// throws before any connection is requested.
		final byte[] serializedValuesRecord = DAOHelper.serializeObject(trackingData);

		DbUtils.executeInTransaction(new SpringConnectionFactory(), new DbUtils.ConnectionExecuteFunction()
		{

			@Override
			public Object execute(Connection c) throws SQLException, TeamWorksException
			{
				// The SQL text is read from configuration on each execution and must take two
				// parameters: the synchronization id first, then the serialized bytes.
				String insertStatement = TWConfiguration.getInstance().getServer().getPerformanceDataSql().getInsertStatement();
				PreparedStatement stmt = null;
				try
				{
					stmt = c.prepareStatement(insertStatement);
					stmt.setString(1, trackingData.getSynchronizationId());
					stmt.setBytes(2, serializedValuesRecord);
					stmt.executeUpdate();
				}
				finally
				{
					// The finally block closes the statement even when executeUpdate throws, and
					// the null return reflects that no result is needed from the transaction.
					if (stmt != null)
					{
						stmt.close();
					}
				}
				return null;
			}
		});

	}

	private String safeBigDecimalToString(final String euid, final BigDecimal value)
	{
		// A null value logs a warning naming the EUID and returns the literal text "null";
		// otherwise the value's toString is returned, such as "3.50" for a BigDecimal of 3.50.
		if (value == null)
		{
			logger.log(Level.WARNING, "SERVER_NULL_VALUE", new Object[] { euid });
			return "null";
		}
		else
		{
			return value.toString();
		}
	}
}
