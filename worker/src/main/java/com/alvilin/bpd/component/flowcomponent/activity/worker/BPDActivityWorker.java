/*
 * Runs one activity of a process diagram. It first picks a plain run, a standard loop or a
 * multi-instance run, then dispatches on the kind of implementation: task, script, linked
 * sub-process, embedded sub-process or event sub-process. The engine calls doWork more than once
 * on the same persisted worker, and the integer state field records which pass it is on: one pass
 * creates tasks or child processes and a later pass completes them. Task creation works out
 * recipients, routing, priority, subject and due date, saves the instance, creates the tasks, then
 * fires monitor events, tracking records and notifications. When a task completes,
 * processCompletedTaskOutputs maps its outputs back into process variables, and cancelWork closes
 * whatever ids createdTasks still holds.
 */
package com.alvilin.bpd.component.flowcomponent.activity.worker;

import com.ibm.bpm.ffdc.FFDCFilter;
import com.ibm.bpm.pal.State;
import com.ibm.bpm.pal.util.WrappedState;
import com.lombardi.annotation.serialization.DefaultValueSafe;
import com.lombardi.annotation.serialization.Persisted;
import com.lombardi.langutil.collections.CollectionsFactory;
import com.lombardi.langutil.templates.UnaryFunction;
import com.alvilin.bpd.component.flowcomponent.activity.model.BPDActivity;
import com.alvilin.bpd.component.flowcomponent.activity.model.BPDActivityImpl;
import com.alvilin.bpd.component.flowcomponent.activity.model.BPDActivityImplementation;
import com.alvilin.bpd.component.flowcomponent.activity.model.embeddedbpdactivity.BPDEmbeddedBpdActivity;
import com.alvilin.bpd.component.flowcomponent.activity.model.eventembeddedbpdactivity.BPDEventEmbeddedBpdActivity;
import com.alvilin.bpd.component.flowcomponent.activity.model.scriptactivity.BPDScriptActivity;
import com.alvilin.bpd.component.flowcomponent.activity.model.subbpdactivity.BPDSubBpdActivity;
import com.alvilin.bpd.component.flowcomponent.activity.model.taskactivity.BPDExternalTaskActivity;
import com.alvilin.bpd.component.flowcomponent.activity.model.taskactivity.BPDExternalTaskActivityImpl;
import com.alvilin.bpd.component.flowcomponent.activity.model.taskactivity.BPDInfoPathFormTaskActivity;
import com.alvilin.bpd.component.flowcomponent.activity.model.taskactivity.BPDSharePoint2007CollaborationTaskActivity;
import com.alvilin.bpd.component.flowcomponent.activity.model.taskactivity.BPDTaskActivity;
import com.alvilin.bpd.component.flowcomponent.activity.model.taskactivity.BPDTaskActivityImpl;
import com.alvilin.bpd.component.flowcomponent.activity.model.taskactivity.TaskRoutingPolicyImpl;
import com.alvilin.bpd.component.flowcomponent.activity.model.taskactivity.TaskRoutingPolicyRuleImpl;
import com.alvilin.bpd.component.flowcomponent.activity.worker.notification.TaskActivityCompletedNotificationFilter;
import com.alvilin.bpd.component.flowcomponent.activity.worker.notification.TaskActivityWorkerData;
import com.alvilin.bpd.component.flowcomponent.activity.worker.workresult.ComplexMIConditionActivityCompletedWorkResult;
import com.alvilin.bpd.component.flowcomponent.activity.worker.workresult.CreateEmbeddedBPDActivityWorkResult;
import com.alvilin.bpd.component.flowcomponent.activity.worker.workresult.CreateEventEmbeddedBPDActivityWorkResult;
import com.alvilin.bpd.component.flowcomponent.activity.worker.workresult.CreateMIActivityChildWorkResult;
import com.alvilin.bpd.component.flowcomponent.activity.worker.workresult.CreateSubBPDActivityWorkResult;
import com.alvilin.bpd.component.flowcomponent.activity.worker.workresult.FinishActivityWorkResult;
import com.alvilin.bpd.component.flowcomponent.common.model.BPDFlowComponentModel;
import com.alvilin.bpd.component.flowcomponent.common.model.BPDParameterMapping;
import com.alvilin.bpd.component.flowcomponent.common.model.BPDProcessParameterMapping;
import com.alvilin.bpd.component.flowcomponent.common.worker.BPDFlowComponentWorker;
import com.alvilin.bpd.component.flowcomponent.common.worker.BPDFlowComponentWorkerContext;
import com.alvilin.bpd.criticalpath.CriticalPathUtilities;
import com.alvilin.bpd.model.bpmn.BpmnException;
import com.alvilin.bpd.model.impl.BPDBusinessProcessDiagramFactory;
import com.alvilin.bpd.model.impl.BPDBusinessProcessDiagramImpl;
import com.alvilin.bpd.model.impl.BPDLaneImpl;
import com.alvilin.bpd.model.impl.BPDOfficeIntegrationImpl;
import com.alvilin.bpd.model.impl.BPDPoolImpl;
import com.alvilin.bpd.model.impl.BPDTrackingFactory;
import com.alvilin.bpd.model.runtime.BPDBusinessProcessDiagram;
import com.alvilin.bpd.model.runtime.BPDFlowObject;
import com.alvilin.bpd.model.runtime.BPDLane;
import com.alvilin.bpd.runtime.BPDInstanceId;
import com.alvilin.bpd.runtime.engine.AttachedFlowObjectExecutionTreeNode;
import com.alvilin.bpd.runtime.engine.BPDCaughtException;
import com.alvilin.bpd.runtime.engine.BPDExecutionContext;
import com.alvilin.bpd.runtime.engine.BPDExecutionTree;
import com.alvilin.bpd.runtime.engine.BPDExecutionTreeNode;
import com.alvilin.bpd.runtime.engine.BPDInstanceDAO;
import com.alvilin.bpd.runtime.engine.BPDTokenSnapshot;
import com.alvilin.bpd.runtime.engine.FlowObjectExecutionTreeNode;
import com.alvilin.bpd.runtime.engine.RootBPDExecutionTreeNode;
import com.alvilin.bpd.runtime.engine.SCAHeaderDetails;
import com.alvilin.bpd.runtime.engine.WorkResult;
import com.alvilin.bpd.runtime.engine.error.BPDCaughtError;
import com.alvilin.bpd.runtime.engine.quartz.BPDSchedulerHelper;
import com.alvilin.bpd.runtime.engine.quartz.ExecuteSystemLaneActivityTask;
import com.alvilin.bpd.runtime.engine.workresult.BPDThreadCompletedWorkResult;
import com.alvilin.bpd.runtime.engine.workresult.FlowObjectCompletedWorkResult;
import com.alvilin.bpd.runtime.engine.workresult.WaitForNotificationWorkResult;
import com.alvilin.client.LocaleUtils;
import com.alvilin.client.delegate.EnvironmentServicesDelegateFactory;
import com.alvilin.client.delegate.OfficeServicesDelegate;
import com.alvilin.client.delegate.OfficeServicesDelegateFactory;
import com.alvilin.client.delegate.PALServicesDelegateFactory;
import com.alvilin.client.delegate.ParticipantGroupsDelegateFactory;
import com.alvilin.client.delegate.SecurityDelegate;
import com.alvilin.client.delegate.SecurityDelegateFactory;
import com.alvilin.client.delegate.TaskServicesDelegateFactory;
import com.alvilin.client.persistence.BPDInstance;
import com.alvilin.client.persistence.BPDInstanceFactory;
import com.alvilin.client.persistence.ExternalActivity;
import com.alvilin.client.persistence.ExternalActivityFactory;
import com.alvilin.client.persistence.HolidaySchedule;
import com.alvilin.client.persistence.OrganizationExpression;
import com.alvilin.client.persistence.Participant;
import com.alvilin.client.persistence.ParticipantFactory;
import com.alvilin.client.persistence.Priority;
import com.alvilin.client.persistence.PriorityFactory;
import com.alvilin.client.persistence.TWProcess;
import com.alvilin.client.persistence.TWProcessFactory;
import com.alvilin.client.persistence.TWProcessItem;
import com.alvilin.client.persistence.TWProcessVariable;
import com.alvilin.client.persistence.Task;
import com.alvilin.client.persistence.TaskFactory;
import com.alvilin.client.persistence.TimeSchedule;
import com.alvilin.client.persistence.UserGroup;
import com.alvilin.client.persistence.common.BasedReference;
import com.alvilin.client.persistence.common.DependencyPath;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;
import com.alvilin.client.persistence.common.ValidationError;
import com.alvilin.client.persistence.common.versioning.ReferenceHelper;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.component.common.workflow.ExecutionContextHelper;
import com.alvilin.component.scaconnector.persistence.SCAConnector;
import com.alvilin.component.trackingpoint.worker.TrackedValuesRecord;
import com.alvilin.core.DynamicGroup;
import com.alvilin.core.DynamicGroupConstraint;
import com.alvilin.core.GUID;
import com.alvilin.core.Registry;
import com.alvilin.core.TeamWorksCallable;
import com.alvilin.core.TeamWorksException;
import com.alvilin.core.TeamWorksRuntimeException;
import com.alvilin.core.UserInfo;
import com.alvilin.core.config.TWConfiguration;
import com.alvilin.core.routing.Address;
import com.alvilin.core.script.js.TaskAddressHelper;
import com.alvilin.core.script.js.VariableBindingScriptifier;
import com.alvilin.data.criticalpath.DueDateData;
import com.alvilin.server.PsRegistryConstants;
import com.alvilin.server.calendar.MultiCalendarUtils;
import com.alvilin.server.core.DynamicGroupHelper;
import com.alvilin.server.core.GroupCore;
import com.alvilin.server.core.Messages;
import com.alvilin.server.core.TaskCore;
import com.alvilin.server.core.TaskUtil;
import com.alvilin.server.core.UserCore;
import com.alvilin.server.ejb.externalclient.ExternalTaskData;
import com.alvilin.server.ejb.externalclient.ExternalTaskDataDAO;
import com.alvilin.server.ejb.office.TaskInfoPathFormData;
import com.alvilin.server.ejb.office.TaskInfoPathFormDataDAO;
import com.alvilin.server.ejb.persistence.versioning.POVersionSummary;
import com.alvilin.server.ejb.persistence.versioning.VersionedAccess;
import com.alvilin.server.monitor.MonitorEventHelper;
import com.alvilin.server.monitor.MonitorEventPoint;
import com.alvilin.server.monitor.MonitorEventRecord;
import com.alvilin.server.monitor.notification.NotificationHelper;
import com.alvilin.server.queue.TransferQueue;
import com.alvilin.server.scheduler.BlackoutBehavior;
import com.alvilin.server.taskservices.CalendarSpecification;
import com.alvilin.server.taskservices.DueDateSpecification;
import com.alvilin.userorg.UserOrgModule;
import com.alvilin.utility.ThunderdomeMarker;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Worker object for an activity in a BPD process.
 *
 */
@Persisted
public class BPDActivityWorker implements BPDFlowComponentWorker
{
	/**
	 * Fixed serialization version for this persisted worker, so its fields (state, loop counters
	 * and created task ids) can be read back between engine passes.
	 */
	private static final long serialVersionUID = -3067587026118750838L;
	public static final String COPYRIGHT = "\n\n" + "(C) Copyright IBM Corporation 2001, 2012." + "\n\n";

   /**
    * Shared by every instance. Each FINE message is guarded by isLoggable, so its string
    * concatenation runs only when that level is enabled.
    */
   private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(com.alvilin.logger.WLELoggerConstants.WLE_LOGGER, "WLEPIIMessages");

   /**
    * Passed as the source class to every logp call in this class.
    */
   private static final String CLASS_NAME = BPDActivityWorker.class.getName();

   /**
    * State values. NOT_INITIALIZED holds before any pass, TASK_CREATED after createTask, and LOOP
    * once doWork has started loop or multi-instance children. The three EXECUTED values follow the
    * start of a linked, embedded or event sub-process. Each implementation branch of
    * executeImplementation accepts only its own states and throws on any other value.
    */
   private static final int STATE_NOT_INITIALIZED = 0; //Not saved in the serialization
   private static final int STATE_TASK_CREATED = 1; //Not saved in the serialization
   private static final int STATE_LOOP = 2; //Not saved in the serialization
   private static final int STATE_SUB_BPD_EXECUTED = 3; //Not saved in the serialization
   private static final int STATE_EMBEDDED_BPD_EXECUTED =4; //Not saved in the serialization
   private static final int STATE_EVENT_EMBEDDED_BPD_EXECUTED =5; //Not saved in the serialization

   /**
    * System task: executed by the system
    */
   public static final int TASK_TYPE_SYSTEM = 0;

   /**
    * User task: waits for a user to complete it before continuing
    */
   public static final int TASK_TYPE_USER = 1;

   /**
    * Receive task whose attached SCA service is emulated; the task is sent to all users.
    */
   public static final int TASK_TYPE_SYSTEM_EMULATED_BY_USER = 2;

   // The static participant UserTask should be assigned to
   private static final String PARTICIPANT_GROUP_ALL_USERS = "PG:All Users";

   //The state of the worker, to distinguish between several kinds of work.
   private int state = STATE_NOT_INITIALIZED;

   /**
    * Set from outside through setLoopStep. createDueDateSpecification reads it together with
    * lastLoopStep to decide whether a parallel multi-instance step may turn the stored due date
    * into an increment.
    */
   @DefaultValueSafe
   private boolean loopStep = false; //Telling whether this was reached from a looping step, i.e. MI loop

   /**
    * When true, doWork skips every loop branch and runs the implementation once. It also swaps
    * which of canExecutePreAndPostAssignments and canExecuteAttachedEvents returns true for an
    * activity with a loop type.
    */
   private boolean ignoreMIData = false; // Telling whether we should ignore loop/multi-instance data

   /**
    * Only createDueDateSpecification reads this flag. There it lets the last step of a parallel
    * multi-instance run convert the stored due date data, while earlier steps leave that data
    * untouched.
    */
   @DefaultValueSafe
   private boolean lastLoopStep = false;

   // For a multi-instance activity: the calculated start quantity
   private int miStartQuantity;

   /**
    * Starts at -1. The first maximum check of a standard loop therefore compares -1 against the
    * limit. doWork sets it to 0 for the first child, and evaluateLoopIterationWorkResult raises it
    * by one for each further child of a standard or sequential run.
    */
   private int miCounter = -1; //counter value for multi-instance and loop activities

   //Stores the tasks created by this activity so we can close them if the activity is canceled.
   private List<String> createdTasks;

   /**
    * Has an empty body, so calling it before pre-assignments changes nothing on this worker.
    */
   public void beforePreAssignmentsExecution(BPDFlowComponentWorkerContext context, BPDFlowComponentModel model) throws TeamWorksException
   {
   }

   /**
    * Chooses the work result for this pass, and the first matching test wins. ignoreMIData runs
    * the implementation directly, and STATE_LOOP hands control to evaluateLoopIterationWorkResult.
    * A loop type of null or 0 runs the implementation, 1 starts a standard loop and 2 starts a
    * multi-instance run. Any other loop type throws a RuntimeException.
    */
   public WorkResult doWork(BPDFlowComponentWorkerContext context, BPDFlowComponentModel model) throws TeamWorksException
   {
      final String METHOD_NAME = "doWork";
      if (logger.isLoggable(Level.FINE)) {
         logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "BEGIN: doWork() state = " + state);
      }
      BPDActivity activity = (BPDActivity) model;
      
      //We need to check the Event EngagementPoints these are assigned from the node
      FlowObjectExecutionTreeNode flowObjectExecutionTreeNode = (FlowObjectExecutionTreeNode)context.getBPDExecutionTreeNode();
      FlowObjectExecutionTreeNode.EventPoints eventPoints = flowObjectExecutionTreeNode.getEventPoints();

      WorkResult workResult;
      if (ignoreMIData) { //loop/multi-instance data is ignored: execute the implementation directly
         workResult = executeImplementation(context, activity);
      }
      else if (state == STATE_LOOP) { // already looping: evaluate the next iteration
         workResult = evaluateLoopIterationWorkResult(context, activity);
         // Returns early, so the FINE log at the end of this method is written only for first
         // passes and direct runs, never for later loop iterations.
         return workResult; // already got the work result
      }
      else if (activity.getLoopType() == null || 0 == activity.getLoopType().intValue()) { // no loop
         workResult = executeImplementation(context, activity);
      }
      else if (1 == activity.getLoopType().intValue()) { // standard loop
         // This test runs before any child exists, while miCounter is still -1. A maximum of 0
         // stops here with no child, because -1 >= -1 holds. A maximum of 1 passes, because -1 >=
         // 0 is false, and allows exactly one child.
         if (isLoopMaximumReached(context, activity) || !evaluateLoopCondition(context, activity)) {
            // Uses the plain completion result because no iteration was started.
            // evaluateLoopIterationWorkResult ends a loop that has already started with
            // FinishActivityWorkResult instead.
            workResult = new FlowObjectCompletedWorkResult();
            //We are done because one of these values is in the 'don't repeat' state.
            if (eventPoints.ACTIVITY_LOOP_CONDITION_FALSE.isEnabled()) {
               eventPoints.ACTIVITY_LOOP_CONDITION_FALSE.fire( generateMonitorEventRecord(context, activity) );
            }
         }
         else {
            // The first iteration gets index 0. The work result is built from 1 and the counter,
            // while the parallel branch passes the whole start quantity and 0.
            miCounter = 0;
            workResult = new CreateMIActivityChildWorkResult(1, miCounter);
            // From here on, doWork takes the STATE_LOOP branch, so every later test of the loop
            // condition and maximum runs in evaluateLoopIterationWorkResult.
            state = STATE_LOOP;
            if (eventPoints.ACTIVITY_LOOP_CONDITION_TRUE.isEnabled()) {
               eventPoints.ACTIVITY_LOOP_CONDITION_TRUE.fire( generateMonitorEventRecord(context, activity) );
            }
         }
      }
      else if (2 == activity.getLoopType().intValue()) { //multi-instance

         // Evaluate the expression only the first time and save for later usage
         miStartQuantity = calcStartQuantity(context, activity);
         // A quantity of zero or less, for example an expression that yields 0, completes the
         // activity at once with no children and fires no loop event. The value is stored in a
         // field because the sequential case compares against it on every later pass instead of
         // evaluating the expression again.
         if (miStartQuantity <= 0) {
            workResult = new FlowObjectCompletedWorkResult();
         }
         else if (activity.getMIOrdering() == null || 0 == activity.getMIOrdering().intValue()) { // sequential
            // A null ordering is treated as sequential. Instances run one after another, and each
            // later pass in evaluateLoopIterationWorkResult decides whether to start the next one.
            miCounter = 0;
            workResult = new CreateMIActivityChildWorkResult(1, miCounter);
            if (eventPoints.ACTIVITY_LOOP_CONDITION_TRUE.isEnabled()) {
               eventPoints.ACTIVITY_LOOP_CONDITION_TRUE.fire( generateMonitorEventRecord(context, activity) );
            }
            state = STATE_LOOP;
         }
         else if (1 == activity.getMIOrdering().intValue()) { // parallel
            // All instances are requested in one result. No counter is advanced for parallel
            // children, since evaluateLoopIterationWorkResult only ends a parallel run and never
            // starts further ones.
            workResult = new CreateMIActivityChildWorkResult(miStartQuantity, 0);
            if (eventPoints.ACTIVITY_PARALLEL_INSTANCES_STARTED.isEnabled()) {
            	MonitorEventRecord eventRecord = generateMonitorEventRecord(context, activity);
            	// The started count is written into the step model of the record before it fires,
            	// so the event reports how many parallel instances were requested.
            	MonitorEventRecord.ModelRecord step = MonitorEventHelper.findStepModel(eventRecord);
            	step.instance.started = miStartQuantity;
            	eventPoints.ACTIVITY_PARALLEL_INSTANCES_STARTED.fire(eventRecord);
            }
            state = STATE_LOOP;
         }
         else {
            throw new RuntimeException("Unknown multi instance ordering: " + activity.getMIOrdering().intValue());
         }
      }
      else {
         throw new RuntimeException("Unknown loop type: " + activity.getLoopType().intValue());
      }

      if (logger.isLoggable(Level.FINE)) {
         logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "END: doWork(), result = " + workResult);
      }
      return workResult;
   }

   /**
    * Returns true when the condition is null or blank, so a standard loop with no condition stops
    * only at its maximum. A condition that is set is evaluated as an expression, and a result that
    * is not a Boolean makes convertToBoolean throw.
    */
   private boolean evaluateLoopCondition(BPDFlowComponentWorkerContext context, BPDActivity activity) throws TeamWorksException {
      boolean loopCondition = true; //If we haven't set the loop condition then we should continue the loop
      if (activity.getLoopCondition() != null && activity.getLoopCondition().trim().length() > 0) {
         String errorMessageLocation = Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.loopCondition", LocaleUtils.getCurrentUserLocale());
         loopCondition = convertToBoolean(context.evaluateExpression(activity.getLoopCondition(), errorMessageLocation), errorMessageLocation);
      }
      return loopCondition;
   }

   /**
    * Returns false when no maximum is set or the setting is empty. Otherwise the expression is
    * evaluated, converted to an int by the context, and compared with the current counter.
    */
   private boolean isLoopMaximumReached(BPDFlowComponentWorkerContext context, BPDActivity activity) throws TeamWorksException {
      if (activity.getLoopMaximum() != null && activity.getLoopMaximum().length() > 0) {
         String errorMessageLocation = Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.loopMaximum", LocaleUtils.getCurrentUserLocale());
         Object temp = context.evaluateExpression(activity.getLoopMaximum(), errorMessageLocation);

         // Worked example: a maximum of 3 gives a threshold of 2. Successive checks see miCounter
         // at -1, 0, 1 and 2, so three children run before the check at 2 returns true and the
         // loop ends.
         int loopMaximum = context.convertToInt(temp, errorMessageLocation);

         // loopMaximum is the number of loops allowed starting at 1
         // miCount is the actual loop count starting at 0
         return miCounter >= (loopMaximum - 1);
      }
      // consider unset maximum as not reached
      return false;
   }

   /**
    * Returns false, so no token is produced, for standard loops, sequential instances, and
    * activities whose flow condition is null or 0. Only flow condition 1 evaluates the complex
    * condition, which must yield a Boolean. Any other flow condition value throws a
    * RuntimeException.
    */
   public boolean childWillProduceToken(BPDFlowComponentWorkerContext context, BPDActivity activity) throws TeamWorksException
   {
      // For parallel multi-instance activities, after a token enters its exit branch the engine
      // checks with the child worker to see if the execution should continue or not.
      // The worker returns the result of the complex flow condition evaluation.

      final String METHOD_NAME = "childWillProduceToken";
      if (logger.isLoggable(Level.FINE)) {
         logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "BEGIN: childWillProduceToken()");
      }

      boolean result;
      // The tests short-circuit from left to right, so getMIFlowCondition is unboxed only after
      // its null test has passed.
      if (activity.getLoopType().intValue() == 1
            || activity.getMIOrdering().intValue() == 0
            || activity.getMIFlowCondition() == null
            || activity.getMIFlowCondition().intValue() == 0)
      {
         result = false;
      }
      else if (1 == activity.getMIFlowCondition().intValue()) { // complex flow condition
         String errorMessageLocation = Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.complexFlowCondition", LocaleUtils.getCurrentUserLocale());
         Object temp = context.evaluateExpression(activity.getMIComplexCondition(), errorMessageLocation);
         result = convertToBoolean(temp, errorMessageLocation);
      }
      else {
         throw new RuntimeException("Unknown MIFlowCondition type: " + activity.getMIFlowCondition());
      }

      if (logger.isLoggable(Level.FINE)) {
         logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "END: childWillProduceToken(), result = " + result);
      }

      return result;
   }

   /**
    * Handles every doWork pass after the first while state is STATE_LOOP, that is, after a child
    * iteration has come back. It either requests the next child with a higher counter or returns a
    * result that ends the loop, and it fires the matching loop event when that event is enabled.
    */
   private WorkResult evaluateLoopIterationWorkResult(BPDFlowComponentWorkerContext context, BPDActivity activity)
         throws TeamWorksException
   {
      WorkResult workResult;
      //We need to check the Event EngagementPoints these are assigned from the node
      FlowObjectExecutionTreeNode flowObjectExecutionTreeNode = (FlowObjectExecutionTreeNode)context.getBPDExecutionTreeNode();
      FlowObjectExecutionTreeNode.EventPoints eventPoints = flowObjectExecutionTreeNode.getEventPoints();

      if (1 == activity.getLoopType().intValue()) { // standard loop
         // The same two checks as the first pass, now with miCounter holding the index of the
         // child that has just finished.
         if (isLoopMaximumReached(context, activity) || !evaluateLoopCondition(context, activity)) {
            //Work result to end loop
            workResult = new FinishActivityWorkResult();
            if (eventPoints.ACTIVITY_LOOP_CONDITION_FALSE.isEnabled()) {
               eventPoints.ACTIVITY_LOOP_CONDITION_FALSE.fire( generateMonitorEventRecord(context, activity) );
            }
         }
         else {
            // The counter rises before the result is built, so the new child gets the next index:
            // after child 0 finishes, child 1 is requested.
            miCounter++;
            workResult = new CreateMIActivityChildWorkResult(1, miCounter);
            if (eventPoints.ACTIVITY_LOOP_CONDITION_TRUE.isEnabled()) {
               eventPoints.ACTIVITY_LOOP_CONDITION_TRUE.fire( generateMonitorEventRecord(context, activity) );
            }
         }
      }
      else if (2 == activity.getLoopType().intValue()) { // multi-instance
         if (activity.getMIOrdering() == null || 0 == activity.getMIOrdering().intValue()) { // sequential
            // Compares the next index with the quantity stored on the first pass, without
            // evaluating the expression again. With a quantity of 3, counters 0 and 1 each start
            // another child and counter 2 ends the run, so three children run in total.
            if (miCounter + 1 < miStartQuantity) {
               miCounter++;
               workResult = new CreateMIActivityChildWorkResult(1, miCounter);
               if (eventPoints.ACTIVITY_LOOP_CONDITION_TRUE.isEnabled()) {
                  eventPoints.ACTIVITY_LOOP_CONDITION_TRUE.fire( generateMonitorEventRecord(context, activity) );
               }
            }
            else {
               workResult = new FinishActivityWorkResult();
               if (eventPoints.ACTIVITY_LOOP_CONDITION_FALSE.isEnabled()) {
                  eventPoints.ACTIVITY_LOOP_CONDITION_FALSE.fire( generateMonitorEventRecord(context, activity) );
               }
            }
         }
         else if (1 == activity.getMIOrdering().intValue()) { // parallel
            // Parallel children have all been started already, so this pass only ends the loop. A
            // complex flow condition selects a different ending result from the plain finish.
            if (activity.getMIFlowCondition() != null && 1 == activity.getMIFlowCondition().intValue()) { // complex flow condition
               workResult = new ComplexMIConditionActivityCompletedWorkResult(); //work result to end loop
            }
            else {
               workResult = new FinishActivityWorkResult(); //work result to end loop
               // This result is sent only after all child threads are finished, no interim notifications.
            }
         }
         else {
            throw new RuntimeException("Unknown multi instance ordering: " + activity.getMIOrdering().intValue());
         }
      }
      else {
         throw new RuntimeException("Unknown loop type");
      }

      return workResult;
   }

   /**
    * Evaluates the start quantity expression and has the context convert the result to an int.
    * doWork calls this once per multi-instance run and keeps the result in miStartQuantity.
    */
   private int calcStartQuantity(BPDFlowComponentWorkerContext context, BPDActivity activity) throws TeamWorksException {
      String errorMessageLocation = Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.startQuantity", LocaleUtils.getCurrentUserLocale());
      Object temp = context.evaluateExpression(activity.getStartQuantity(), errorMessageLocation);
      return context.convertToInt(temp, errorMessageLocation);
   }

   /**
    * Accepts only an actual Boolean. A string such as "true", a number or null raises a
    * TeamWorksException whose message names the location and the value received.
    */
   private boolean convertToBoolean(Object obj, String errorMessageLocation) throws TeamWorksException
   {
      if (obj instanceof Boolean) {
         return ((Boolean)obj).booleanValue();
      }
      else {
         throw new TeamWorksException(Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.notABoolean", LocaleUtils.getCurrentUserLocale(), new Object[] {errorMessageLocation, obj}));
      }
   }

   /**
    * Runs the activity's implementation for this pass, dispatching on its class. Each class is
    * first checked against the bpmn task type, and a mismatch throws. The task and the three
    * sub-process branches advance state on their first pass, so the next pass on this worker only
    * returns a completion result.
    */
   private WorkResult executeImplementation(BPDFlowComponentWorkerContext context, BPDActivity activity) throws TeamWorksException
   {
      final String METHOD_NAME = "executeImplementation";
      if(logger.isLoggable(Level.FINE)) {
         logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "executeImplementation(...) ");
      }
      BPDActivityImplementation activityImplementation = activity.getImplementation();
      // An activity with no implementation completes on its first pass and leaves state unchanged.
      if (activityImplementation == null) {
         //no implementation - just done work.
         return new FlowObjectCompletedWorkResult();
      }

      WorkResult workResult;
      // Task implementations accept bpmn task types 0 to 3, the four values getTaskType maps.
      // Script, linked, embedded and event sub-process implementations require exactly 4, 5, 6 and
      // 7.
      if (activityImplementation instanceof BPDTaskActivity) {
         // service, send, receive or user task
         if(!activity.getBpmnTaskType().equals(0)  && !activity.getBpmnTaskType().equals(2) &&
            !activity.getBpmnTaskType().equals(3)  && !activity.getBpmnTaskType().equals(1))
         {
            throw new RuntimeException("Invalid combination activityImplementation / bpmnTaskType: " + activityImplementation +
                                       " / " + activity.getBpmnTaskType());
         }

         //Declare specific type references for subsequent typecasts
         BPDTaskActivity taskActivity = (BPDTaskActivity)activityImplementation;
         // Each narrowed reference is null unless the task belongs to that subtype, so later code
         // tests these references for null instead of repeating instanceof.
         BPDInfoPathFormTaskActivity formTaskActivity = taskActivity instanceof BPDInfoPathFormTaskActivity ? (BPDInfoPathFormTaskActivity)taskActivity : null;
         BPDExternalTaskActivity extTaskActivity = taskActivity instanceof BPDExternalTaskActivity ? (BPDExternalTaskActivity)taskActivity : null;

         // With no attached service, form or external activity, no task is created and the
         // activity completes at once, leaving state at its current value.
         if (taskActivity.getAttachedActivityId() == null && // no attached process for internal, service or no-task activity
             (formTaskActivity == null || formTaskActivity.getAttachedActivityId() == null) && // no attached form
             (extTaskActivity == null || extTaskActivity.getAttachedActivityId() == null))
         {
            if (logger.isLoggable(Level.FINE)) {
               logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "executeImplementation(...) no attachedActivityId or attachedFormId or attachedExternalActivityId");
            }
            return new FlowObjectCompletedWorkResult();
         }

         // A resumed task that carries exception data comes from an instance retry. Instead of
         // creating another task, the worker waits again for the completion notification matching
         // this token.
         if (context.getWorkerData() != null && ((TaskActivityWorkerData)context.getWorkerData()).isResumed()
                 && ((TaskActivityWorkerData)context.getWorkerData()).isExceptionDataPresent()) {
            //task activity was terminated in BPD instance retry, wait for the complete notification
            workResult = new WaitForNotificationWorkResult(new TaskActivityCompletedNotificationFilter(context.getToken()));

            // If the feature of automatically running System Lane tasks on resume is turned on
            // we can execute the task directly.
            if (TWConfiguration.getInstance().getServer().getBpdEngine().isAutorunSystemlaneTasksOnResume()) {
               //This should be a system lane task.
               if (getTaskType(context, activity) == TASK_TYPE_SYSTEM) {
                  // executeSystemTask reads createdTasks.get(0), so this path depends on an
                  // earlier createTask call on this same worker having filled the list.
                  executeSystemTask(context);
               }
            }
         }
         else {
            // The state separates the creating pass from the completing pass of a task activity.
            switch (state) {
               case STATE_NOT_INITIALIZED:
                  workResult = createTask(context, activity, taskActivity, formTaskActivity, extTaskActivity);
                  break;

               case STATE_TASK_CREATED:
                  workResult = processCompletedTaskOutputs(context, activity, taskActivity, formTaskActivity, extTaskActivity);
                  break;

               // Reachable only when ignoreMIData is set, because doWork otherwise handles
               // STATE_LOOP before calling this method. The pass simply completes.
               case STATE_LOOP:
                  //If The worker comes in at this state then it should already be done.
                  workResult = new FlowObjectCompletedWorkResult();
                  break;

               default:
                  throw new RuntimeException("Unknown TaskActivityWorker state: " + state);
            }
         }
      }
      else if (activityImplementation instanceof BPDScriptActivity) {
         if(!activity.getBpmnTaskType().equals(4)) { // script task
            throw new RuntimeException("Invalid combination activityImplementation / bpmnTaskType: " + activityImplementation +
                                       " / " + activity.getBpmnTaskType());
         }

         BPDScriptActivity scriptImpl = (BPDScriptActivity)activityImplementation;

         // A null script is skipped, and the activity still completes in the same pass.
         if (scriptImpl.getScript() != null) {
            context.executeJSScript(scriptImpl.getScript(), "TWScript");
         }

         //the script activity had no token waiting, and is done, so we are done.
         workResult = new FlowObjectCompletedWorkResult();
      }
      else if (activityImplementation instanceof BPDSubBpdActivity ) {

         if(!activity.getBpmnTaskType().equals(5)) { // linked sub-process
            throw new RuntimeException("Invalid combination activityImplementation / bpmnTaskType: " + activityImplementation +
                                       " / " + activity.getBpmnTaskType());
         }

         BPDSubBpdActivity subBpd = (BPDSubBpdActivity)activityImplementation;

         // The first pass resolves the linked process and starts it. The second pass, once state
         // is STATE_SUB_BPD_EXECUTED, only completes the activity.
         switch (state) {
            case STATE_NOT_INITIALIZED:
               {
                  Reference<POType.BPD> subBpdRef = subBpd.getAttachedProcessId();
                  // Stays true for a static reference. It becomes false only when a dynamic name
                  // is found in the root versioning context rather than the node's own context.
                  boolean isDiagramRefRelativeToParent = true;
                  String dynamicSubBPDErrorLocation = Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.dynamicSubProcessExpression", LocaleUtils.getCurrentUserLocale());

                  if(subBpd.usesDynamicSubProcessExpression()) {

                     // The expression result is cast to String, so any other result type fails
                     // with a ClassCastException at this line.
                     String subBPDName = (String) context.evaluateExpression(subBpd.getDynamicSubProcessExpression(), dynamicSubBPDErrorLocation);
                     // Lookup by name tries the node's versioning context first and then the root
                     // context. If both miss, a TeamWorksException reports the name.
                     subBpdRef = ReferenceHelper.getBPDByName(context.getBPDExecutionTreeNode().getVersioningContext(), subBPDName);
                     if (subBpdRef == null) {
                        //look for the BPD in the root versioning context
                        subBpdRef = ReferenceHelper.getBPDByName(context.getBPDExecutionTreeNode().getRootVersioningContext(), subBPDName);

                        if (subBpdRef == null) {
                           throw new TeamWorksException("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.bpdWithNameNotFound", new Object [] {subBPDName});
                        } else {
                           isDiagramRefRelativeToParent = false; //May be an external reference.
                        }
                     }
                  }

                  // The diagram is loaded here only so the input mappings below can be checked
                  // against its default pool's input parameters.
                  BPDBusinessProcessDiagram subBPD = BPDBusinessProcessDiagramFactory.getInstance().findByPrimaryKey(context.getBPDExecutionTreeNode().getVersioningContext(), subBpdRef);

                  BPDProcessParameterMapping[] inputProcessParameterMapping = subBpd.getInputProcessParameterMapping();
                  HashMap<String, Object> assignments = new HashMap<String, Object>();
                  String errorMessageLocation =
                     Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.inputParameterMappings", LocaleUtils.getCurrentUserLocale());

                  if (inputProcessParameterMapping != null) {
                     BPDPoolImpl pool = subBPD.getDefaultPool();


                     // A mapping is kept only when it has a value expression and the target pool
                     // declares the parameter. The parameter is matched by id, or also by name
                     // when the sub-process is chosen through the dynamic expression. Kept
                     // mappings are evaluated in the current context.
                     for (int i = 0; i < inputProcessParameterMapping.length; i++) {
                        if ( (inputProcessParameterMapping[i].getValue() != null) &&
                             ((pool.findInputParameter(inputProcessParameterMapping[i].getParameterId()) != null) ||
                              (subBpd.usesDynamicSubProcessExpression() && (pool.findInputParameter(inputProcessParameterMapping[i].getName()) != null))))
                        {
                           Object value = context.evaluateExpression(inputProcessParameterMapping[i].getValue(), errorMessageLocation);
                           // Example: a mapping named customer produces the key tw.local.customer,
                           // holding the value of its evaluated expression.
                           String varName = "tw.local." + inputProcessParameterMapping[i].getName();    //tw.local scope is used as the variable scope
                           assignments.put(varName, value);
                        }
                     }
                  }

                  // The work result carries the activity's bpmn id, the resolved reference,
                  // whether that reference is relative to the parent, and the evaluated inputs.
                  // State advances right after, so the next pass takes the completion case.
                  workResult = new CreateSubBPDActivityWorkResult(activity.getFlowObject().getBpmnId(), subBpdRef, isDiagramRefRelativeToParent, assignments);
                  state = STATE_SUB_BPD_EXECUTED;
                  break;
               }

            case STATE_SUB_BPD_EXECUTED:
               {
                  workResult = new FlowObjectCompletedWorkResult();
                  break;

               }

            default:
               throw new RuntimeException("Unknown SubBPDActivityWorker state: " + state);
         }

   }
      else if (activityImplementation instanceof BPDEmbeddedBpdActivity){

         if(!activity.getBpmnTaskType().equals(6)) { // embedded sub-process
            throw new RuntimeException("Invalid combination activityImplementation / bpmnTaskType: " + activityImplementation +
                                       " / " + activity.getBpmnTaskType());
         }

         BPDEmbeddedBpdActivity embBpd = (BPDEmbeddedBpdActivity)activityImplementation;
         // Follows the same two-pass pattern as the linked sub-process, but the embedded process
         // is named by id and no input mappings are evaluated.
         switch (state) {

           case STATE_NOT_INITIALIZED:
             workResult = new CreateEmbeddedBPDActivityWorkResult(activity.getFlowObject().getBpmnId(), embBpd.getEmbeddedProcessId());
             state = STATE_EMBEDDED_BPD_EXECUTED;
             break;

           case STATE_EMBEDDED_BPD_EXECUTED:
             workResult = new FlowObjectCompletedWorkResult();
             break;

           default:
            throw new RuntimeException("Unknown EmbeddedBPDActivityWorker state: " + state);
         }
      }
      else if (activityImplementation instanceof BPDEventEmbeddedBpdActivity){
    	  
    	  if(!activity.getBpmnTaskType().equals(7)) { // event sub-process
              throw new RuntimeException("Invalid combination activityImplementation / bpmnTaskType: " + activityImplementation +
                                         " / " + activity.getBpmnTaskType());
          }
    	  
    	  BPDEventEmbeddedBpdActivity embEvtBpd = (BPDEventEmbeddedBpdActivity)activityImplementation;
    	  
    	      // Unlike the other sub-process kinds, the second pass returns
    	      // BPDThreadCompletedWorkResult instead of FlowObjectCompletedWorkResult.
    	      switch (state) {
    	             
    	         case STATE_NOT_INITIALIZED: 
    	            workResult = new CreateEventEmbeddedBPDActivityWorkResult(activity.getFlowObject().getBpmnId(), embEvtBpd.getEventEmbeddedProcessId());                      
    	            state = STATE_EVENT_EMBEDDED_BPD_EXECUTED;
    	                  
    	            break;
    	            
    	         case STATE_EVENT_EMBEDDED_BPD_EXECUTED:             
    	            workResult = new BPDThreadCompletedWorkResult(); // Returning result for Event Embedded Subprocess Complete
    	            break;
    	                 
    	         default:
    	            throw new RuntimeException("Unknown EventSubBPDActivityWorker state: " + state);
    	      }
      }
      else {
         throw new RuntimeException("Unknown implementation type. activityImplementation = " + activityImplementation);
      }

      return workResult;
   }



   /**
    * Chooses the task priority. Due date data stored for this activity wins when its priority id
    * is anything other than -1, which is treated as unset. Otherwise the activity's static
    * priority is used, or its priority expression is evaluated and looked up by name. An unknown
    * name either falls back or throws, depending on where the server runs.
    */
   private ID<POType.Priority> findPriorityId(BPDFlowComponentWorkerContext context, BPDActivity activity, BPDTaskActivity taskActivity) throws TeamWorksException {
      final String METHOD_NAME = "findPriorityId";
      ID<POType.Priority> priorityID = null;
      // The key is the activity's object id, extended by getGuid with the enclosing sub-process
      // activity's id when there is one. The same activity reached through different sub-process
      // activities therefore reads separate due date data.
      String activityId = getGuid(activity.getFlowObject().getBpmnId().getObjectId(),
                                  context.getBPDExecutionTreeNode().getParent());
      DueDateData dueDateData =
         context.getBPDExecutionContext().getActivityDueDateData(activityId);
      if (logger.isLoggable(Level.FINE)) {
         logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME,
                     "findPriorityId() guid=" +
                     activityId + " dueDateData=" + dueDateData);
      }
      boolean isUseDateData = false;
      if (dueDateData != null && dueDateData.getPriorityId() != -1) {
         if (logger.isLoggable(Level.FINE))
            logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME,
                        "findPriorityId() Due date data has priority Id");
         priorityID =
               ID.get(POType.Priority, new BigDecimal(dueDateData.getPriorityId()));
         isUseDateData = true;
      }

      if (!isUseDateData) {
         
         if (taskActivity.getPriorityType().equals(BPDTaskActivity.PRIORITY_TYPE_USE_PRIORITY)) {
            priorityID = taskActivity.getPriority();
         } else {
            String priorityExpressionErrorLocation =
               Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.priorityExpression", LocaleUtils.getCurrentUserLocale());
            
            // The expression result is turned into a name with toString and then looked up among
            // the defined priorities by that name.
            String priorityName = context.evaluateExpression(taskActivity.getPriorityExpression(),
                                                             priorityExpressionErrorLocation).toString();
            
            Priority priority = PriorityFactory.getInstance().findByName(priorityName);
            if (priority != null) {
               priorityID = priority.getPriorityId();
            } else {
               // When the name is unknown, a server that is not the repository falls back to the
               // normal priority and logs at SEVERE. In the repository priorityID stays null, and
               // the check below throws with the expression and the name.
               boolean isRepository = EnvironmentServicesDelegateFactory.getInstance().newInstance().isRepository();
               if (!isRepository) {
                  //Outside the repository just log at severe level and continue with the normal priority
                  priorityID = Priority.PRIORITY_ID_NORMAL;
                  Object[] params = new Object[]{context.getBPDInstanceId(), priorityName};
                  logger.log(Level.SEVERE, "com.alvilin.bpd.component.flowcomponent.activity.worker.not.repository", params);
               }
            }

            if (priorityID == null) {
               String msg = Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.customPriorityWarning",
                                                LocaleUtils.getCurrentUserLocale(),
                                                new Object[] {taskActivity.getPriorityExpression(), priorityName});
               throw new TeamWorksException(msg);
            }
         }
      }
      return priorityID;
   }

   /**
    * Returns the task's attached participant only for bpmn task type 1. Every other type yields
    * null, and createTask then sets no expert participant.
    */
   private Reference<POType.Participant> findExpertParticipantRef(BPDFlowComponentWorkerContext context,
                                                                  BPDActivity activity,
                                                                  BPDTaskActivity taskActivity)
                                                                  throws TeamWorksException
   {
	   final String METHOD_NAME = "findExpertParticipantRef";
	   Reference<POType.Participant> expertParticipantRef = null;

	   if (logger.isLoggable(Level.FINE)) {
		   logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "finding ExpertsParticipantGroup(...) ");
	   }

	   if (activity.getBpmnTaskType().equals(1)) { // user task
		   expertParticipantRef = taskActivity.getAttachedParticipant();
	   }
	   return expertParticipantRef;
   }

   /**
    * Creates the tasks for a task activity and returns a result that waits for their completion
    * notification. The order matters. Routing may rewrite sendTo before anything else is computed.
    * The instance is saved before createTasks, and everything after createTasks (group, expert,
    * tracking, events, notifications, system-task scheduling, form and external data) reads
    * createdTasks.
    */
   private WorkResult createTask(BPDFlowComponentWorkerContext context, BPDActivity activity, BPDTaskActivity taskActivity,
                                 BPDInfoPathFormTaskActivity formTaskActivity, BPDExternalTaskActivity externalTaskActivity) throws TeamWorksException
   {
      final String METHOD_NAME = "createTask";

      int taskType = getTaskType(context, activity);

      // The sender is the principal configured for the engine, converted to that user's real id.
      String userToCreateTheTask = TWConfiguration.getInstance().getServer().getBpdEngine().getUserToCreateTask();
      BigDecimal senderUserId = ID.getBigDecimal(UserOrgModule.getInstance().getRealIdFromPrincipalName(userToCreateTheTask));

      Address sendTo = resolveSendTo(context, activity, taskActivity, taskType);
      // Must follow resolveSendTo. It may replace a group address with a single user in place, and
      // it returns the original role name, or null when no routing applied.
      String savedRole = processTaskRouting(activity, taskActivity, sendTo);
      ID<POType.Priority> priorityId = findPriorityId(context, activity, taskActivity);
      String subject;
      // A missing or blank subject falls back to a localized message built from the activity's
      // name. Otherwise the subject is evaluated as embedded script, and a null result becomes an
      // empty string.
      if ((taskActivity.getSubject() == null) || (taskActivity.getSubject().trim().length() <= 0)) //subject not specified
      {
         subject = Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.taskActivitySubject",
                                       LocaleUtils.getCurrentUserLocale(),
                                       new Object[] { activity.getFlowObject().getName() });
      }
      else
      {
         Object temp = context.evaluateEmbeddedJSScript(taskActivity.getSubject(), Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.subject", LocaleUtils.getCurrentUserLocale()));

         if (temp == null)
         {
             subject = "";
         }
         else
         {
             subject = String.valueOf(temp);
         }
      }

      String narrative = null;
      if (taskActivity.getNarrative() != null) {
         context.evaluateEmbeddedJSScript(taskActivity.getNarrative(), Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.narrative", LocaleUtils.getCurrentUserLocale()));

         narrative = String.valueOf(taskActivity.getNarrative()); //the narrative is passed on unevaluated
      }

      // Always null here; no attachment names are passed to createTasks.
      String[] attachmentFileNames = null;

      Map processParameterValues = null;
      // Values are computed only when the task's getAttachedActivityId returns non-null. Otherwise
      // null is passed to createTasks as the parameter map.
      if (taskActivity.getAttachedActivityId() != null) {
         processParameterValues = processParameterMappings(context, taskActivity);
      }
      
      // May rewrite this activity's due date data held by the execution context. The save further
      // down persists that change along with the instance.
      DueDateSpecification dueDateSpecification = createDueDateSpecification(context, activity, taskActivity, priorityId);

      boolean forceSend = taskActivity.getForceSend();
      // A true value here is allowed only for TASK_TYPE_SYSTEM and
      // TASK_TYPE_SYSTEM_EMULATED_BY_USER. With a user task, the check below throws before any
      // task is created.
      boolean neverSaveExecContext = getNeverSaveExecContext(context, taskActivity);

      boolean isSystemTask = (taskType == BPDActivityWorker.TASK_TYPE_SYSTEM || taskType == BPDActivityWorker.TASK_TYPE_SYSTEM_EMULATED_BY_USER);
      if(neverSaveExecContext && !isSystemTask) {
          throw new TeamWorksException("Cannot have a \"No Task\" Activity in a non-system lane");
      }
      
      VersioningContext rootContext = context.getBPDExecutionContext().getRootVersioningContext(); // root versioning context
      DependencyPath pathFromRoot = context.getBPDExecutionTreeNode().getDependencyPathFromRoot(); // relative path from root context
      Reference<POType.InfoPathForm> attachedFormRef = formTaskActivity != null ? formTaskActivity.getAttachedActivityId() : null;
      Reference<POType.ExternalActivity> attachedExternalActivityRef = externalTaskActivity != null? externalTaskActivity.getAttachedActivityId() : null;
      Reference<POType.TWProcess> startProcessRef = null;
      // The attached service becomes the start process only when neither a form nor an external
      // activity is attached. In those cases createTasks receives the form or external reference
      // instead.
      if (attachedFormRef == null && attachedExternalActivityRef == null) {
         startProcessRef = taskActivity.getAttachedActivityId();
      }

      //this is for group guid to track workitem
      BPDExecutionTreeNode node = context.getBPDExecutionTreeNode();
      // Collects the distinct flow object ids from this node up to the root, nearest first,
      // skipping nodes without a flow object. Example: activity X inside sub-process activity Y
      // gives X!Y, and an id seen twice is added only once.
      ArrayList<String> guids = new ArrayList<String>();   	  
         	  
       do {
         	  if (node.getFlowObjectId()!=null){

         		  String guid = node.getFlowObjectId().getObjectId().toString();

         		  if(!guids.contains(guid)) guids.add(guid);
         	  }
       
       node = node.getParent();     
       }
       while(node!=null);
     
	  StringBuffer sb = new StringBuffer();
	  for (int i = 0; i < guids.size(); i++)
	  {
		  String guid = guids.get(i);
		  sb.append(guid);
		  if (i<guids.size()-1) sb.append('!');
	  }
	  
	  String treeGuid = sb.toString();
	  
	 
      // Runs after the due date step and before createTasks, so any due date data rewritten above
      // is persisted before the tasks exist.
      BPDInstanceDAO.save(context.getBPDExecutionContext());
      
      // createTasks returns the new task ids as strings. The list replaces createdTasks, which
      // cancelWork, executeSystemTask, getCreatedTaskId and the tracking code read later.
      createdTasks = TaskServicesDelegateFactory.getInstance().newInstance().createTasks(
		rootContext,
		pathFromRoot,
		senderUserId,
		new BPDTokenSnapshot(context.getBPDExecutionTreeNode().getDiagramRefFromRoot(), context.getToken()),
		sendTo.toArray(),
		priorityId,
		subject,
		dueDateSpecification,
		narrative,
		BasedReference.get(rootContext, pathFromRoot, startProcessRef),
		processParameterValues,
		attachmentFileNames,
		forceSend,
		neverSaveExecContext,
		BasedReference.get(rootContext, pathFromRoot, attachedFormRef),
		BasedReference.get(rootContext, pathFromRoot, attachedExternalActivityRef),
		treeGuid,
		this.getSCAHeaderDetails(context));

      // Only a routed task has a saved role. The first created task is then tied to a group for
      // that role, created if missing, with the group id negated and the group type set to
      // TASK_NO_ROLE_TYPE_ID.
      if (savedRole != null) {
         String taskId = createdTasks.get(0);
         UserGroup userGroup = GroupCore.getOrCreateGroup(savedRole);
         Task task = TaskUtil.getTask(ID.get(POType.Task, new BigDecimal(taskId)));
         task.setGroupId(ID.get(POType.UserGroup, ID.getBigDecimal(userGroup.getGroupId()).negate()));
         task.setGroupIdType(TaskCore.TASK_NO_ROLE_TYPE_ID);
         TaskUtil.saveTask(task);
      }

      // Only bpmn task type 1 yields an expert participant, and only the first created task is
      // updated with it.
      Reference<POType.Participant> expertParticipantRef = findExpertParticipantRef(context, activity, taskActivity);

      if (expertParticipantRef != null) {
    	  String taskId = createdTasks.get(0);
    	  Task task = TaskUtil.getTask(ID.get(POType.Task, new BigDecimal(taskId)));
    	  task.setExpertParticipantRef(expertParticipantRef);
    	  TaskUtil.saveTask(task);
      }    

 	// auto-track the created tasks
	if (
			context.getBPDExecutionTreeNode().findBPDExecutionContext().isTrackingEnabled()
			&& TWConfiguration.getInstance().getCommon().getPerformanceServerCommunication().isEnabled()) {
		// Auto-tracking also requires tracking on the execution context, performance server
		// communication enabled, and the flag on the pool of the activity's lane being non-null
		// and true.
		Boolean autoTrack = activity.getFlowObject().getLane().getPool().getAutoTrackingEnabled();
		if (autoTrack!=null && autoTrack.booleanValue())
		{           
			TransferQueue tq = new TransferQueue();	

			// One tracking record is queued per created task, with the task id suffixed by "a". If
			// adding the auto-tracked values leaves the record with none, the group id is cleared
			// before queuing.
			for (String taskId : createdTasks ) {
				TrackedValuesRecord tvr = new TrackedValuesRecord(context.getBPDExecutionContext(), null);	 
				tvr.setTaskId(taskId+"a");                               
				tvr.setCreationTime(new Timestamp(System.currentTimeMillis())); 
				tvr.setStartTime(null);        	  
				BPDBusinessProcessDiagramImpl bpd = (BPDBusinessProcessDiagramImpl)activity.getDiagram();
				String guid = bpd.getGuid(); 				
				tvr.setStartingProcessGuid(guid);        	  
				tvr.setStartingProcessContext(bpd.getVersioningContext());                                                        
				tvr.setBpdName(bpd.getDisplayName());
				tvr.setActivityName(activity.getFlowObject().getName());
				tvr.setCreatedByProcessItemId(activity.getFlowObject().getBpmnId().getObjectId());
				if (sendTo!=null) tvr.setAssignedGroupId(sendTo.toString());
				tvr.setGroupExternalUniqueId(guid);
				tvr.setGroupVersioningContext(context.getBPDExecutionTreeNode().getVersioningContext());                                             
				tvr.setPointExternalUniqueId(BPDTrackingFactory.generateActivityPrePostEuid(context.getBPDExecutionTreeNode().getFlowObject(),false)); 
	         	tvr.setPointVersioningContext(context.getBPDExecutionTreeNode().getVersioningContext());                                                   
	         	tvr.setWhen( tvr.getCreationTime());       	        	        	  
	         	((FlowObjectExecutionTreeNode)context.getBPDExecutionTreeNode()).addAutoTrackedValues(tvr, context, false,false); 
				if (tvr.getValues() ==null|| tvr.getValues().isEmpty()) tvr.setGroupExternalUniqueId(null);   		        
				tq.queueForTransfer(tvr, 0);  				
			}
		}
	}
      // Fires one resource-assigned event per task, carrying the routed address as the role and
      // the task id.
      MonitorEventPoint eventPoint = ((FlowObjectExecutionTreeNode)context.getBPDExecutionTreeNode()).getEventPoints().ACTIVITY_RESOURCE_ASSIGNED;
      if ( eventPoint.isEnabled()) {
    	  for (String taskId : createdTasks ) {
        	  MonitorEventRecord eventRecord = generateMonitorEventRecordWithRole(context, activity, sendTo, taskId);
           eventPoint.fire(eventRecord);
    	  }
      }

      // Notifications go out for every task whether or not the monitor event point is enabled,
      // flagged with whether the task type counts as a system task.
      for (String taskId : createdTasks ) {
         NotificationHelper.fireTaskResourceAssigned(TaskUtil.getTask(ID.get(POType.Task, new BigDecimal(taskId))), isSystemTask);
      }


      if (logger.isLoggable(Level.FINE)) {
         logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "tasks created: " + createdTasks);
      }

      // Set before the system task is scheduled and before form or external data is saved, so the
      // next pass on this worker goes to processCompletedTaskOutputs.
      state = STATE_TASK_CREATED;

      // Only TASK_TYPE_SYSTEM is scheduled for execution here; TASK_TYPE_SYSTEM_EMULATED_BY_USER
      // is not.
      if (taskType == TASK_TYPE_SYSTEM) {
         executeSystemTask(context);
      }

      // Form tasks store the token, the form id and the evaluated data source, keyed by the first
      // task id. processCompletedTaskOutputs later assigns the form output back through the same
      // data source expression.
      if (formTaskActivity != null) {
         BigDecimal taskId = new BigDecimal(createdTasks.get(0));
         TaskInfoPathFormData formData = new TaskInfoPathFormData();
         formData.setBpdToken(context.getToken());
         ThunderdomeMarker.todo("THU-964");
         formData.setInfoPathFormId(Reference.getTargetId(formTaskActivity.getAttachedActivityId()));
         String formInputErrorMessageLocation =
            Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.infoPathFormInput",
                                LocaleUtils.getCurrentUserLocale());
         formData.setDataSource(context.evaluateExpression(formTaskActivity.getDataSource(), formInputErrorMessageLocation));
         TaskInfoPathFormDataDAO.save(taskId, formData, true);
      }

      // External tasks store the token, the activity reference and their input values, keyed by
      // the first task id. The input names carry no "local." prefix, because
      // processParameterMappings adds that prefix only for other tasks.
      if (externalTaskActivity != null) {
         BigDecimal taskId = new BigDecimal(createdTasks.get(0));
         ExternalTaskData taskData = new ExternalTaskData();
         taskData.setBpdToken(context.getToken());
         taskData.setReference(attachedExternalActivityRef);
         taskData.setVariables(processParameterMappings(context, externalTaskActivity));
         ExternalTaskDataDAO.save(taskId, taskData, true);
      }

      // Collaboration tasks need integration enabled on the root diagram. Otherwise a
      // TeamWorksException names the root process and no site or thread is created.
      if (taskActivity instanceof BPDSharePoint2007CollaborationTaskActivity) {
    	  BPDSharePoint2007CollaborationTaskActivity sharePointCollaboration = (BPDSharePoint2007CollaborationTaskActivity) taskActivity;

    	  // Create SharePoint site for task-centric BPD
    	  BPDBusinessProcessDiagram bpd =
    		  BPDBusinessProcessDiagramFactory.getInstance().findByPrimaryKey(context.getBPDExecutionContext().getRootVersioningContext(),
    				  context.getBPDExecutionTreeNode().getDiagramRefFromRoot());
    	  if (bpd.getOfficeIntegration() == null || !bpd.getOfficeIntegration().isSharePointIntegrationEnabled()) {
    		  throw new TeamWorksException(
    				  "Root process " + bpd.getName() +
    				  " must have SharePoint integration enabled in order to perform this activity.");
    	  }

    	  // Retrieve task creation information.
    	  BPDOfficeIntegrationImpl officeIntegration = bpd.getOfficeIntegration();
    	  BigDecimal instanceId = context.getToken().getBpdInstanceId().getData();

    	  // Has a new SharePoint instance been created for the starting process?
    	  BPDInstance instance = BPDInstanceFactory.getInstance().findByPrimaryKey(ID.get(POType.BPDInstance, instanceId));
    	  // A site is created at most once per process instance, only while the instance has no
    	  // site URL. Site settings are evaluated on the execution tree's root node, not on the
    	  // current activity's node.
    	  if (instance.getSharepointSiteUrl() == null) {
    		  BPDExecutionTree tree = context.getBPDExecutionContext().getExecutionTree();

    		  // Initialize the mandatory template and site name
    		  String sharepointURL =
    			  (String) tree.getRoot().evaluateEmbeddedJSScript(officeIntegration.getSharePointURL(), "SharePoint URL");
    		  String parentSiteName = null;
    		  String parentSiteTemplate = null;
    		  if (!officeIntegration.isSharePointParentSiteDisabled()) {
    			  parentSiteName =
    				  (String) tree.getRoot().evaluateEmbeddedJSScript(
    						  officeIntegration.getSharePointParentSiteName(),
    				  "SharePoint Parent Site Name");
    			  parentSiteTemplate =
    				  (String) tree.getRoot().evaluateEmbeddedJSScript(
    						  officeIntegration.getSharePointParentSiteTemplate(),
    				  "SharePoint Parent Site Template");
    		  }
    		  String workspaceSiteTemplate =
    			  (String) tree.getRoot().evaluateEmbeddedJSScript(
    					  officeIntegration.getSharePointWorkspaceSiteTemplate(),
    			  "SharePoint Workspace Site Template");
    		  String workspaceSiteName =
    			  (String) tree.getRoot().evaluateEmbeddedJSScript(
    					  officeIntegration.getSharePointWorkspaceSiteName(),
    			  "SharePoint Workspace Site Name");
    		  String workspaceSiteDescription =
    			  (String) tree.getRoot().evaluateEmbeddedJSScript(
    					  officeIntegration.getSharePointWorkspaceSiteDescription(),
    			  "SharePoint Workspace Site Description");

    		  // Initialize the default locale identifier
    		  int lcid = officeIntegration.getSharePointLCID();

    		  // Create the SharePoint site for the task-centric process instance
    		  OfficeServicesDelegate officeServices = OfficeServicesDelegateFactory.getInstance().newInstance();
    		  // Uses the integration's stored account and the evaluated names. Parent site name
    		  // and template are passed as null when the parent site is disabled.
    		  officeServices.createProcessInstanceSharePointSite(
    				  officeIntegration.getSharePointUserName(),
    				  officeIntegration.getSharePointPassword(),
    				  instanceId,
    				  sharepointURL,
    				  officeIntegration.isSharePointParentSiteDisabled(),
    				  parentSiteName,
    				  parentSiteTemplate,
    				  workspaceSiteTemplate,
    				  workspaceSiteName,
    				  workspaceSiteDescription,
    				  lcid);
    	  }

    	  // Evaluate the discussion thread details
    	  BigDecimal taskId = new BigDecimal(createdTasks.get(0));
    	  // Thread details are evaluated on the current node. The invitee list is a plain
    	  // expression, the other three are embedded script, and all four results are cast to
    	  // String.
    	  String inviteeList =
    		  (String) context.evaluateExpression(sharePointCollaboration.getInviteeList(), "Invitee List");
    	  String forumName =
    		  (String) context.evaluateEmbeddedJSScript(sharePointCollaboration.getForumName(), "Forum Name");
    	  String threadTitle =
    		  (String) context.evaluateEmbeddedJSScript(sharePointCollaboration.getThreadTitle(), "Thread Title");
    	  String threadDescription =
    		  (String) context.evaluateEmbeddedJSScript(
    				  sharePointCollaboration.getThreadDescription(),
    		  "Thread Description");

    	  // Start a new SharePoint discussion thread
    	  OfficeServicesDelegateFactory.getInstance().newInstance().startSharePointDiscussionThread(
    			  officeIntegration.getSharePointUserName(),
    			  officeIntegration.getSharePointPassword(),
    			  instanceId,
    			  taskId,
    			  inviteeList,
    			  forumName,
    			  threadTitle,
    			  threadDescription);
      }

      // Every successful creation ends by waiting for the completion notification filtered on this
      // token.
      WorkResult result = new WaitForNotificationWorkResult(new TaskActivityCompletedNotificationFilter(context.getToken()));
      return result;
   }
   
 
   /**
    * Maps the task type to a recipient address. System tasks go to the system participant of the
    * current versioning context, and user tasks go through the configured send-to type. Emulated
    * receive tasks go to the all-users participant group, resolved by name.
    */
   private Address resolveSendTo(BPDFlowComponentWorkerContext context, BPDActivity activity, BPDTaskActivity taskActivity, int taskType)
         throws TeamWorksException
   {
      Address sendTo;
      switch(taskType)
      {
         case TASK_TYPE_SYSTEM:
            sendTo = resolveParticipantAddress(context, activity, ReferenceHelper.getSystemParticipant(context.getBPDExecutionTreeNode().getCurrentVersioningContext()));
            break;
         case TASK_TYPE_USER:
            sendTo = resolveTaskSendToList(context, activity);
            break;
         case TASK_TYPE_SYSTEM_EMULATED_BY_USER:
            sendTo = new Address(PARTICIPANT_GROUP_ALL_USERS);
            // The prefixed constant is parsed into an Address only to take its name, which is then
            // looked up as a participant in the current versioning context.
            sendTo = resolveParticipantAddress( context, activity, sendTo.getName() );
            break;
         default:
            throw new RuntimeException("Unexpected taskType '" + taskType + "'");
      }
      return sendTo;
   }

   private int getTaskType(BPDFlowComponentWorkerContext context, BPDActivity activity) throws TeamWorksException 
   {
      // Delegates to the static overload with the context's execution tree node.
      return getTaskType(context.getBPDExecutionTreeNode(), activity);
   }
   
    /**
     * Public and static so callers without a worker can use the mapping. Type 1 gives a user task,
     * and 0 or 2 give a system task. Type 3 gives a system task unless isAISToBeEmulated says its
     * service is emulated. Any other value throws a RuntimeException.
     */
    public static int getTaskType(BPDExecutionTreeNode executionTreeNode, BPDActivity activity) throws TeamWorksException 
    {
        int taskType;
        switch( activity.getBpmnTaskType() ) {
          case 1: // user task
              taskType = TASK_TYPE_USER;
              break;
          case 0: // service task
          case 2: // send task
              taskType = TASK_TYPE_SYSTEM;
              break;
          case 3: // receive task
              if( isAISToBeEmulated( executionTreeNode, activity ) )
              {
                taskType = TASK_TYPE_SYSTEM_EMULATED_BY_USER;
              }
              else
              {
                taskType = TASK_TYPE_SYSTEM;
              }
              break;
          default:
              throw new RuntimeException("Unexpected bpmnTaskType '" + activity.getBpmnTaskType() +
                "'");
        }
        
        return taskType;
    }   

   /*
    * @return SCAHeaderDetails
    */
   private SCAHeaderDetails getSCAHeaderDetails(BPDFlowComponentWorkerContext context) throws TeamWorksException
   {
      // We need to get the very first elementid, all children will inherit this as parent
      BPDExecutionContext bpdExecutionContext = context.getBPDExecutionContext();
      // The session id comes from the root of the whole execution tree, whereas the parent and
      // current ids come from this activity's node.
      BPDExecutionTreeNode executionTreeNode = bpdExecutionContext.getExecutionTree().getRoot();
      //The session id is the id of the starting process instance
      String sessionId = MonitorEventHelper.getStartingProcessInstanceId(executionTreeNode.findRootNode());
      //Get the parentId,using the context.getBPDExecutionTreeNode();
      String parentId = MonitorEventHelper.getProcessGUIID(context.getBPDExecutionTreeNode());
      String currentId = MonitorEventHelper.getStepGUIID((FlowObjectExecutionTreeNode)context.getBPDExecutionTreeNode());
      // The activity id and the current id are the same value.
      String activityId = currentId; //set activityId = currentId
      return new SCAHeaderDetails(sessionId, activityId, parentId, currentId, bpdExecutionContext.isLegacySOAPHeader());
   }

   //
   // Generates the monitor event record including role/assignment data.
   private MonitorEventRecord generateMonitorEventRecordWithRole(BPDFlowComponentWorkerContext flowComponentWorkerContext, BPDActivity activity, Address sendTo, String taskId)
         throws TeamWorksException
   {
	   // Builds an ordinary record with the task id, then adds the resolved recipient address as
	   // the role in the step model.
	   MonitorEventRecord eventRecord = generateMonitorEventRecord(flowComponentWorkerContext, activity, taskId);
	   
      MonitorEventRecord.ModelRecord step = MonitorEventHelper.findStepModel(eventRecord);
      step.instance.role = MonitorEventHelper.getRoleRecord(sendTo);
      step.instance.taskInstanceId = taskId;
      return eventRecord;
   }

   //
   // Generates the monitor event record without a task id.
   private MonitorEventRecord generateMonitorEventRecord(BPDFlowComponentWorkerContext flowComponentWorkerContext, BPDActivity activity)
         throws TeamWorksException
   {
      return generateMonitorEventRecord(flowComponentWorkerContext, activity, null);
   }

   /**
    * Builds a monitor record for this node and adds the task id when one is given. Auto-tracking
    * on the diagram's default pool adds the tracking point and tracked fields. Instances not
    * flagged as old upgraded ones also get a tracking point if still missing, plus KPI data.
    */
   private MonitorEventRecord generateMonitorEventRecord(BPDFlowComponentWorkerContext flowComponentWorkerContext, BPDActivity activity, String taskId)
         throws TeamWorksException
   {
	   FlowObjectExecutionTreeNode flowObjectExecutionTreeNode = (FlowObjectExecutionTreeNode)flowComponentWorkerContext.getBPDExecutionTreeNode();

      MonitorEventRecord eventRecord = MonitorEventHelper.generateMonitorEventRecord(flowObjectExecutionTreeNode);
      if (taskId != null) {
         MonitorEventRecord.ModelRecord step = MonitorEventHelper.findStepModel(eventRecord);
         step.instance.taskInstanceId = taskId;
      }

      // Include the tracking point and tracked fields when auto-tracking is enabled for the pool
      if(flowObjectExecutionTreeNode.getDiagram().getDefaultPool().getAutoTrackingEnabled() )
      {
         //need a tracking point
         eventRecord.trackingPoint = MonitorEventHelper.getTrackingPointRecord(flowObjectExecutionTreeNode);
         eventRecord.trackedFields.addAll(MonitorEventHelper.getTrackedFieldRecords(flowComponentWorkerContext));
      }
      
      // Instances not upgraded from the old engine always get a tracking point and KPI data
      if (!flowObjectExecutionTreeNode.isOldUpgradedInstance()) { 
    	  if (eventRecord.trackingPoint == null) {
    		  eventRecord.trackingPoint = MonitorEventHelper.getTrackingPointRecord(flowObjectExecutionTreeNode);

    	  }
          eventRecord.enableKpiData(flowComponentWorkerContext);
      }
      return eventRecord;
   }

   /**
    * Schedules the first created task to run under the user assigned to it. A task with no user id
    * cannot be scheduled and raises a TeamWorksException, and any scheduling failure is rethrown
    * as a TeamWorksException.
    */
   void executeSystemTask(BPDFlowComponentWorkerContext context)
      throws TeamWorksException
   {
      BigDecimal taskId = new BigDecimal(createdTasks.get(0));
      Task task = TaskFactory.getInstance().findByPrimaryKey(ID.get(POType.Task, taskId));
      if(task.getUserId() == null) {
         throw new TeamWorksException(Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.cannotScheduleSystemLaneTaskActivityTheUserIdIsNull", LocaleUtils.getCurrentUserLocale()));
      }
      else {
         try {
            scheduleSystemLaneActivityTaskExecution(context.getBPDInstanceId(), taskId, ID.getBigDecimal(task.getUserId()));
         }
         catch(Exception e) {
            throw TeamWorksException.asTeamWorksException(e);
         }
      }
   }

    /**
     * Applies load-balance or round-robin routing to a group address that has a routing mode other
     * than none. It mutates sendTo in place into a single user and returns the group name, so
     * createTask can record the group on the task. A null or non-group address, or no routing,
     * returns null.
     */
    private String processTaskRouting(BPDActivity activity, BPDTaskActivity taskActivity, Address sendTo) throws TeamWorksException {
        String savedRole = null;

        if (sendTo != null) {
            if (sendTo.isToGroup() && !BPDTaskActivity.TASK_ROUTING_NONE.equals(taskActivity.getTaskRouting())) {
                String role = sendTo.getName();
                SecurityDelegate security = SecurityDelegateFactory.getInstance().newInstance();
                UserGroup group = security.getGroupByName(role);
                if (group == null) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASS_NAME, "processTaskRouting", "Unknown role: " + role);
                    }
                    // An unknown group name stops task creation with the unknown-role error before
                    // any task exists.
                    throw new TeamWorksException("server.task.resolveUserGroup.unknown_role_list", new Object[] { role });
                }

                // Candidates are all users listed as descendants of the group.
                Collection<UserInfo> users = security.listUserDescendantsByGroup(group.getGroupId());
                TaskRouterDAO dao = (TaskRouterDAO)Registry.getInstance().getObject(PsRegistryConstants.DAO_TASK_ROUTER);

                if (BPDTaskActivity.TASK_ROUTING_LOAD_BALANCE.equals(taskActivity.getTaskRouting())) {
                    String user = dao.getUserUsingLoadBalance(getUserIds(users));
                    sendTo.set(Address.toUser(user));
                    savedRole = role;

                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASS_NAME, "processTaskRouting", "Routing (load-balance): Updating role " + role + " to user: " + sendTo);
                    }
                } else if (BPDTaskActivity.TASK_ROUTING_ROUND_ROBIN.equals(taskActivity.getTaskRouting())) {
                    // Round robin also receives the activity's object id; load balance receives
                    // only the candidate user ids.
                    String user = dao.getUserUsingRoundRobin(getUserIds(users),
                                                             activity.getFlowObject().getBpmnId().getObjectId());
                    sendTo.set(Address.toUser(user));
                    savedRole = role;

                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASS_NAME, "processTaskRouting", "Routing (round-robin): Updating role " + role + " to user: " + sendTo);
                    }
                }
            }
        }
        return savedRole;
    }

    /**
     * Turns each user info into its user id, the form the router methods take.
     */
    private static Collection<ID<POType.User>> getUserIds(Collection<UserInfo> users) throws TeamWorksException {
        return CollectionsFactory.transformCollection(users, new UnaryFunction<UserInfo, ID<POType.User>, TeamWorksException>() {
            public ID<POType.User> execute(UserInfo user) throws TeamWorksException {
                return user.getUserId();
            }
        });
    }

   /**
    * Evaluates input mappings into a map from name to value. When a service or external activity
    * is attached, a mapping is kept only if that target declares its parameter id, and mappings
    * without a value expression are skipped. External tasks use the bare name; others use "local."
    * plus the name, so amount becomes local.amount.
    */
   private Map<String, Object> processParameterMappings(BPDFlowComponentWorkerContext context, BPDTaskActivity taskActivity)
         throws TeamWorksException
   {
      final String METHOD_NAME = "processParameterMappings";
      Map<String, Object> processParameterValues = new HashMap<String, Object>();

      BPDParameterMapping[] inputParameterMappings = taskActivity.getInputParameterMapping();
      if (inputParameterMappings != null)
      {
         TWProcess process = null;
         ExternalActivity ea = null;
         if (taskActivity.getAttachedActivityId() != null) //attached process exists
         {
            // Only the two Impl classes load a target for filtering. For any other task subclass
            // every mapping that has a value is kept.
            if (taskActivity instanceof BPDTaskActivityImpl) {
               process = TWProcessFactory.getInstance().findByPrimaryKey(
                     context.getBPDExecutionTreeNode().getVersioningContext(), 
                     ((BPDTaskActivityImpl) taskActivity).getAttachedActivityId());
            } else if (taskActivity instanceof BPDExternalTaskActivityImpl) {
               ea = ExternalActivityFactory.getInstance().findByPrimaryKey(
                     context.getBPDExecutionTreeNode().getVersioningContext(), 
                     ((BPDExternalTaskActivityImpl) taskActivity).getAttachedActivityId());
            }
         }

         String errorMessageLocation = Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.inputParameterMappings", LocaleUtils.getCurrentUserLocale());
         for (int i = 0; i < inputParameterMappings.length; i++)
         {
            if ((inputParameterMappings[i].getValue() != null) &&
                  ( (process == null) || (process.getParameterById(inputParameterMappings[i].getParameterId()) != null) ) &&
                  ( (ea == null) || (ea.findInputParameter (inputParameterMappings[i].getParameterId()) != null)))
            {
               Object value = context.evaluateExpression(inputParameterMappings[i].getValue(), errorMessageLocation);
               if (logger.isLoggable(Level.FINE)) {
                  logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Input Parameter name='" + inputParameterMappings[i].getName() + "' has value = " + value);                     
               }
               if (taskActivity instanceof BPDExternalTaskActivity) {
                  processParameterValues.put(inputParameterMappings[i].getName(), value);
               }
               else {
                  processParameterValues.put("local."+inputParameterMappings[i].getName(), value);
               }
            }
         }
      }

      return processParameterValues;
   }

   /**
    * Resume point after a user task completes.
    */
   private WorkResult processCompletedTaskOutputs(BPDFlowComponentWorkerContext context, BPDActivity activity, BPDTaskActivity taskActivity, BPDInfoPathFormTaskActivity formTaskActivity, BPDExternalTaskActivity externalTaskActivity)
         throws TeamWorksException
   {
      // Handles the completing pass of a task. On a pass that is not a resume, exception data or
      // error information from the task is raised into the process as a caught exception or caught
      // error before any output is mapped. Outputs are then written back, and the lane owner
      // becomes the completing user, which SEND_TO_TYPE_CURRENT_LANE_OWNER reads later.
      TaskActivityWorkerData taskActivityWorkerData = (TaskActivityWorkerData) context.getWorkerData();
      if (!taskActivityWorkerData.isResumed()) {
         // Check only when it's not a resume point
         if (taskActivityWorkerData.isExceptionDataPresent()) {
            throw new BPDCaughtException(taskActivityWorkerData.getExceptionData());
         }
         if (taskActivityWorkerData.isErrorInformationPresent()) {
            throw new BPDCaughtError(taskActivityWorkerData.getErrorCode(),
                  taskActivityWorkerData.getErrorDataTypeAsString(), taskActivityWorkerData.getErrorData());
         }
      }
      if (taskActivityWorkerData.isExceptionDataPresent() && !taskActivityWorkerData.isResumed()) {
            throw new BPDCaughtException(taskActivityWorkerData.getExceptionData());
      }
      // Output parameters from completed task
      if (formTaskActivity != null) {
         String formOutputErrorMessageLocation =
            Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.infoPathFormOutput",
                                LocaleUtils.getCurrentUserLocale());
         // A form returns a single output under the key "output", assigned through the same data
         // source expression that fed the form.
         context.assign(formTaskActivity.getDataSource(), taskActivityWorkerData.getOutputParameters().get("output"),
                        formOutputErrorMessageLocation);
      } else if (externalTaskActivity !=null) {
         BPDParameterMapping[] parameterMappings = externalTaskActivity.getOutputParameterMapping();
         processCompletedTaskOutputMappings(context, taskActivityWorkerData, parameterMappings);
      } else {
         BPDParameterMapping[] parameterMappings = taskActivity.getOutputParameterMapping();
         processCompletedTaskOutputMappings(context, taskActivityWorkerData, parameterMappings);
      }

      // Records who completed the task as owner of this activity's lane in the net state, for
      // later tasks routed to the current lane owner.
      context.getBPDExecutionTreeNode().findNetState().setLaneOwner(activity.getFlowObject().getLane().getBpmnId(), taskActivityWorkerData.getUserId());
      BigDecimal taskIdToClean = getCreatedTaskId();
      // Both cleanups apply only to the first created task.
      if (taskActivity.isCleanExecutionContext())
      {
         ExecutionContextHelper.cleanExecutionContext(taskIdToClean);
      }
      if (taskActivity.isNoTask())
      {
         TaskUtil.removeTask(taskIdToClean);
         // Removing the id means a later cancelWork will not try to close a task that has already
         // been removed.
         createdTasks.remove(taskIdToClean.toString()); //if task is "No Task", need to clean "createdTasks"
      }
      WorkResult result = new FlowObjectCompletedWorkResult();
      return result;
   }

   /**
    * For each mapping with a non-empty value expression, reads the task output stored under the
    * mapping's name and assigns it through that expression. Mappings with a null or empty value
    * expression are skipped, and a null array does nothing.
    */
   private void processCompletedTaskOutputMappings(BPDFlowComponentWorkerContext context, TaskActivityWorkerData taskActivityWorkerData, BPDParameterMapping[] parameterMappings)
         throws TeamWorksException
   {
      final String METHOD_NAME = "processCompletedTaskOutputMappings";
      if (parameterMappings != null)
      {
         String errorMessageLocation =
            Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.outputParameterMappings",
                                LocaleUtils.getCurrentUserLocale());
         for (int i = 0; i < parameterMappings.length; i++)
         {
            String pvalue = parameterMappings[i].getValue();
            if (pvalue != null && pvalue.length() > 0)
            {
               Object value = taskActivityWorkerData.getOutputParameters().get(parameterMappings[i].getName());
               if (logger.isLoggable(Level.FINE)) {
                  logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Assigning value to output parameter name = " + parameterMappings[i].getName() + ", value = " + value);
               }
               context.assign(parameterMappings[i].getValue(), value, errorMessageLocation);
            }
         }
      }
   }

   /**
    * Reads index 0, so createdTasks must already hold at least one id; createTask fills it.
    */
   private BigDecimal getCreatedTaskId() {
      String taskIdAsString = createdTasks.get(0); //the activity created a single task
      return new BigDecimal(taskIdAsString);
   }

   /**
    * Returns the guid for the activity. The guid for an activity inside a subprocess is
    * activity guid!subprocess guid, otherwise, it is activity guid.
    */
   private String getGuid(String guid, BPDExecutionTreeNode parent) {
      // Example: activity id A whose parent node is a sub-process node, and whose grandparent has
      // flow object id S, gives A!S. Without such a parent, or when the grandparent has no flow
      // object, the result is A unchanged.
      String returnGuid = guid;
      if (parent != null && parent instanceof SubBPDExecutionTreeNode) {
         BPDExecutionTreeNode subBpdNode = parent.getParent();
         if (subBpdNode != null && subBpdNode.getFlowObjectId() != null) {
            returnGuid = returnGuid + "!" + subBpdNode.getFlowObjectId().getObjectId();
         }
      }
      return returnGuid;
   }

   /**
    * Builds the task's due date on the task's calendar. Stored due date data for this activity
    * takes precedence: a fixed date is used as is, and an increment is applied from now. Without
    * usable data, the task's time-based or custom setting applies, and any other due date type
    * throws.
    */
   private DueDateSpecification createDueDateSpecification(BPDFlowComponentWorkerContext context, BPDActivity activity, BPDTaskActivity taskActivity, ID<POType.Priority> priorityId) throws TeamWorksException
   {
      final String METHOD_NAME = "createDueDateSpecification";
      DueDateSpecification result = null;

      CalendarSpecification calendarSpec = getCalendarSpecification(context, activity, taskActivity);
      TimeSchedule timeScheduleToUse = calendarSpec.getTimeSchedule();
      HolidaySchedule holidayScheduleToUse = calendarSpec.getHolidaySchedule();
      String timezoneToUse = calendarSpec.getTimeZone();
	
      ThunderdomeMarker.todo("Hacking this temporarily");
      // The 'Use Priority' due date type is handled as time based
      if (BPDTaskActivity.DUE_DATE_TYPE_USE_PRIORITY.equals(taskActivity.getDueDateType()))
      {
         // Writes to the task activity model itself, so this call and every later one see
         // DUE_DATE_TYPE_TIME_BASED and take the time-based branch below.
         try {
            taskActivity.setDueDateType(BPDTaskActivity.DUE_DATE_TYPE_TIME_BASED);
         } catch (BpmnException e) {
            //This shouldn't happen.
            throw new TeamWorksException("",e);
         }
      }

      String activityId = getGuid(
            activity.getFlowObject().getBpmnId().getObjectId(),
            context.getBPDExecutionTreeNode().getParent());
         DueDateData dueDateData =
            context.getBPDExecutionContext().getActivityDueDateData(activityId);
         if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME,
               "createDueDateSpecification() guid=" + activityId +
               " dueDateData=" + dueDateData);
         }
         boolean isUseDueDateData = false;
         if (dueDateData != null) {
            if (dueDateData.getDueDate() != null) {
               if (logger.isLoggable(Level.FINE))
                  logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME,
                     "createDueDateSpecification(): Using due date data duedate");
               // Uses the stored absolute date with an increment of 0 and an empty unit.
               result =
                     new DueDateSpecification(timeScheduleToUse, timezoneToUse, holidayScheduleToUse,
                                              0, "",
                                              dueDateData.getDueDate(), 1);
               isUseDueDateData = true;
               boolean isChangeDueDateData = true;
               // For parallel multi-instance steps other than the last, the stored date is left
               // intact, so each of those steps sees the same absolute date. Only the last step
               // converts it.
               if (activity.getLoopType() != null && 2 == activity.getLoopType().intValue()
                     && activity.getMIOrdering() != null && 1 == activity.getMIOrdering().intValue()
                     && isLoopStep() && !isLastLoopStep()) {
                  // use the DueDateData for all loops of parallel multi-instance
                  // tasks except for the last loop.
                  if (logger.isLoggable(Level.FINE))
                     logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME,
                        "createDueDateSpecification(): Not on last loop of multi-instance/parallel activity. Do not change DueDateData yet");
                  isChangeDueDateData = false;
               }
               if (isChangeDueDateData) {
                  // Change DueDateData to increments. Get the timestamp
                  // of the previous due date. If the timestamp is not yet set,
                  // use the current timestamp. Determine the difference between
                  // the previous due date and the new due date of this activity
                  // and store it as the increment amount and type.
                  Calendar baseDate = dueDateData.getPreviousDueDate();
                  if (baseDate == null) {
                     baseDate = Calendar.getInstance();
                     if (logger.isLoggable(Level.FINE))
                        logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME,
                           "createDueDateSpecification(): Previous date of DueDateData is null. Using current date");
                  }
                  // Measures the time left from the base date to this due date on the same
                  // calendar. The date fields are then cleared, so later reads of this data take
                  // the increment branch.
                  CriticalPathUtilities.AmountLeftData alData =
                     CriticalPathUtilities.calculateAmountLeft(timeScheduleToUse, timezoneToUse, holidayScheduleToUse,
                                                                    result.getSpecificDate(),
                                                                    baseDate);
                  dueDateData.setDueDate(null);
                  dueDateData.setPreviousDueDate(null);
                  dueDateData.setIncrAmount(alData.amountLeft);
                  dueDateData.setIncrType(
                        alData.amountType == "ald" ? "2" :
                        "3");
                  if (logger.isLoggable(Level.FINE)) {
                     logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME,
                        "createDueDateSpecification(): DueDateData is a duedate. Changing to duration dueDateData=" +
                        dueDateData);
                  }
               }
            }
            else if (dueDateData.getIncrType() != null) {
               if (logger.isLoggable(Level.FINE))
                  logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME,
                     "createDueDateSpecification(): Using due date data duration");

               Calendar cal = null;
               // Increment types "1" and "2" are given a calendar set to the current time; any
               // other type gets null.
               if(dueDateData.getIncrType().equals("2") || dueDateData.getIncrType().equals("1"))
               {
                 // these increment types need a base calendar
			  cal = Calendar.getInstance();
               }
               result =
                     new DueDateSpecification(timeScheduleToUse, timezoneToUse, holidayScheduleToUse,
                                              dueDateData.getIncrAmount(),
                                              dueDateData.getIncrType(), cal, 2);
               isUseDueDateData = true;
            }
         }
         if (!isUseDueDateData) {
            if (BPDTaskActivity.DUE_DATE_TYPE_TIME_BASED.equals(taskActivity.getDueDateType())) {
               String dueDateTimeErrorLocation =
                  Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.dueDateTime",
                                      LocaleUtils.getCurrentUserLocale());
               // The due time expression must convert to an int, the number of units added.
               int dueDateTime =
                  context.convertToInt(context.evaluateExpression(taskActivity.getDueDateTime(), dueDateTimeErrorLocation),
                                       dueDateTimeErrorLocation);

               String incrementUnits; //what mask in DueDateSpecification to use
               Calendar incrementFixedHourAndMinute = null; //used in TIME-OF-DAY processing

               // Minutes map to unit "4", hours to "3" and days to "2". Any other resolution
               // throws a RuntimeException.
               if (BPDTaskActivity.DUE_DATE_INCR_TYPE_MINUTES.equals(taskActivity.getDueDateTimeResolution())) {
                  incrementUnits = "4";
               }
               else if (BPDTaskActivity.DUE_DATE_INCR_TYPE_HOURS.equals(taskActivity.getDueDateTimeResolution())) {
                  incrementUnits = "3";
               }
               else if (BPDTaskActivity.DUE_DATE_INCR_TYPE_DAYS.equals(taskActivity.getDueDateTimeResolution())) {
                  incrementUnits = "2";
                  incrementFixedHourAndMinute = Calendar.getInstance();
                  // Days also fix the time of day from getDueDateTimeTOD, reading the first two
                  // characters as the hour and the rest from index 3 as minutes. For example
                  // "09:30" gives 9 and 30. A shorter or non-numeric value throws.
                  int hours = Integer.parseInt(taskActivity.getDueDateTimeTOD().substring(0, 2));
                  int minutes = Integer.parseInt(taskActivity.getDueDateTimeTOD().substring(3));
                  incrementFixedHourAndMinute.set(Calendar.HOUR_OF_DAY, hours);
                  incrementFixedHourAndMinute.set(Calendar.MINUTE, minutes);
               }
               else {
                  throw new RuntimeException("Unknown DueDateIncrementType: " + taskActivity.getDueDateTimeResolution());
               }

               result =
                     new DueDateSpecification(timeScheduleToUse, timezoneToUse, holidayScheduleToUse, dueDateTime,
                                              incrementUnits, incrementFixedHourAndMinute,
                                              2);
            }
            else if (BPDTaskActivity.DUE_DATE_TYPE_CUSTOM.equals(taskActivity.getDueDateType())) {
               String customDueDateErrorLocation =
                  Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.customDueDateErrorLocation",
                                      LocaleUtils.getCurrentUserLocale());
               // The custom expression must yield a Calendar; any other type fails the cast.
               Calendar customDueDate =
                  (Calendar) context.evaluateExpression(taskActivity.getDueDateCustom(), customDueDateErrorLocation);
               result =
                     new DueDateSpecification(timeScheduleToUse, timezoneToUse, holidayScheduleToUse, 0, "", customDueDate,
                                              1);
            }
            else {
               throw new RuntimeException("Unknown DueDateType: " + taskActivity.getDueDateType());
            }
         }


      return result;
   }

	/**
     * Note: for non-task activity, this method returns <code>null</code>.
     */
	public CalendarSpecification getCalendarSpecification(BPDFlowComponentWorkerContext context, BPDFlowComponentModel model) throws TeamWorksException {
        BPDActivity activity = (BPDActivity) model;
        if (activity.getImplementation() instanceof BPDTaskActivity) {
            BPDTaskActivity taskActivity = ((BPDTaskActivity) activity.getImplementation());

			return getCalendarSpecification(context, activity, taskActivity);
        }

        return null;
    }
   /**
    * Combines the time schedule, holiday schedule and time zone that MultiCalendarUtils derives
    * for this task in the current context.
    */
   private CalendarSpecification getCalendarSpecification(BPDFlowComponentWorkerContext context, BPDActivity activity, BPDTaskActivity taskActivity) throws TeamWorksException {
		TimeSchedule timeSchedule = MultiCalendarUtils.getTimeScheduleFromBPDTaskActivity(context, taskActivity);
		HolidaySchedule holidaySchedule = MultiCalendarUtils.getHolidayScheduleFromBPDTaskActivity(context, taskActivity);
		String timeZone = MultiCalendarUtils.getTimezoneFromBPDTaskActivity(context, taskActivity);

		return new CalendarSpecification(timeSchedule, holidaySchedule, timeZone);
	}

   /**
    * Tells the engine whether this pass can go ahead without worker data. In STATE_LOOP it can
    * when the node has no children, or only attached-event children. The initial state and the
    * three sub-process states can also go ahead. STATE_TASK_CREATED returns false, so the task's
    * completion data is required first.
    */
   public boolean canContinueWithoutWorkerData(BPDFlowComponentWorkerContext context, BPDFlowComponentModel model)
   {
      if (state == STATE_LOOP) {
         //If there are no children then it is done.
         List children = context.getBPDExecutionTreeNode().getChildren();
         if (children != null) {
        	//Only continue when all child nodes are attached events
        	boolean onlyAttachedEvents = true;
            Iterator it = children.iterator();
            while(it.hasNext()) {
         	   BPDExecutionTreeNode child = (BPDExecutionTreeNode)it.next();
         	   if(!(child instanceof AttachedFlowObjectExecutionTreeNode)) {
            	   onlyAttachedEvents = false;
            	   break;
               }
            }
            
            if(!onlyAttachedEvents) {
            	return false;
            }
        }
         
         return true;
      }
      else {
         return (state == STATE_NOT_INITIALIZED || state == STATE_SUB_BPD_EXECUTED || state == STATE_EMBEDDED_BPD_EXECUTED || state == STATE_EVENT_EMBEDDED_BPD_EXECUTED); //continue if in the initial state
      }
   }

   /**
    * Resolve the address that should be sent the task supplied by this process activity.
    */
   private Address resolveTaskSendToList(BPDFlowComponentWorkerContext context, BPDActivity model) throws TeamWorksException {
      final String METHOD_NAME = "resolveTaskSendToList";

      // Dispatches on the send-to type: current lane owner, lane participant, routing policy,
      // custom expression or ad hoc user group. Any other value throws a RuntimeException.
      BPDTaskActivity taskActivity = ((BPDTaskActivity) model.getImplementation());
      Address result;
      if (BPDTaskActivity.SEND_TO_TYPE_CURRENT_LANE_OWNER.equals(taskActivity.getSendToType()))
      {
         // The lane owner is the user that processCompletedTaskOutputs recorded for an earlier
         // task in this lane. That user's send-to address is used.
         BigDecimal userId = context.getBPDExecutionTreeNode().findNetState().getLaneOwner(model.getFlowObject().getLane().getBpmnId());
         result = SecurityDelegateFactory.getInstance().newInstance().getUserInformation(
            ID.get(POType.User, userId), null).getSendToAddress();
      }
      else if (BPDTaskActivity.SEND_TO_TYPE_LANE_PARTICIPANT.equals(taskActivity.getSendToType()))
      {
         BPDLane lane = (BPDLane) model.getFlowObject().getLane();
         result = resolveParticipantAddress(context, model, lane.getAttachedParticipant());

      }
      else if (BPDTaskActivity.SEND_TO_TYPE_ROUTING_POLICY.equals(taskActivity.getSendToType()))
      {
         result = resolveSendToRoutingPolicy(context, model, taskActivity);
      }
      else if (BPDTaskActivity.SEND_TO_TYPE_CUSTOM.equals(taskActivity.getSendToType()))
      {
         result = resolveSendToCustom(context, model, taskActivity);
      }
      else if (BPDTaskActivity.SEND_TO_TYPE_AD_HOC_USER_GROUP.equals(taskActivity.getSendToType()))
      {
         result = resolveSendToAdHocUserGroup(context, model, taskActivity);
      }
      else
      {
         throw new RuntimeException("Unknown sendToType: " + taskActivity.getSendToType());
      }


      if (logger.isLoggable(Level.FINE)) {
         // Arrays.asList wraps the single address as a one-element list for the log message.
         logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "END: calculateTaskSendToList(), result = " + Arrays.asList(result));
      }
      return result;
   }

   private Address resolveSendToRoutingPolicy(BPDFlowComponentWorkerContext context, BPDActivity model, BPDTaskActivity taskActivity) throws TeamWorksException {
      final String METHOD_NAME = "resolveSendToRoutingPolicy";
      final Address result;
      // The routing policy's rules are tried first. When none matches, the policy's default
      // recipient is used: either the lane's participant or a participant named in the policy.
      TaskRoutingPolicyImpl routingPolicy = taskActivity.getRoutingPolicy();
      OrganizationExpression orgExpression = resolveRoutingPolicyOrganizationExpression(routingPolicy, context);
      if (orgExpression == null) { /* use default */
         Reference<POType.Participant> participantRef;
         if (routingPolicy.getDefaultSendToLaneParticipant()) {
            BPDLane lane = (BPDLane) model.getFlowObject().getLane();
            participantRef = lane.getAttachedParticipant();
         } else {
            participantRef = routingPolicy.getDefaultSendToParticipant();
         }
         result = resolveParticipantAddress(context, model, participantRef);
      } else { /* found an orgExpression */
         BPDLaneImpl lane = ((BPDActivityImpl) model).getFlowObject().getLane();
         DynamicGroup dynamicGroup =

                 DynamicGroupHelper.resolveDynamicGroup(
                 context.getBPDExecutionContext().getRootVersioningContext(),
                         context.getBPDExecutionTreeNode().getDependencyPathFromRoot(), orgExpression, context, lane.getAttachedParticipant());
           // A dynamic group with one exact participant constraint is resolved through that
           // participant. One exact role constraint uses the constraint's own address. Anything
           // else uses the whole dynamic group's address.
           if (canResolveDynamicGroupToSingleSimpleParticipant(dynamicGroup, context)) {
               List constraints = dynamicGroup.getConstraints();
               DynamicGroupConstraint constraint = (DynamicGroupConstraint) constraints.get(0);
               Reference<POType.Participant> participantRef = POType.Participant.cast(constraint.getLibraryElementRef());
               result = ParticipantGroupsDelegateFactory.getInstance().newInstance().resolveAddress(
                     context.getBPDExecutionContext().getRootVersioningContext(),
                     Reference.prepend(context.getBPDExecutionTreeNode().getDependencyPathFromRoot(), participantRef));
           } else if(canResolveDynamicGroupToSingleRole(dynamicGroup)){
        	   List constraints = dynamicGroup.getConstraints();
        	   DynamicGroupConstraint constraint = (DynamicGroupConstraint) constraints.get(0);
               result = constraint.getSendToAddress();              
         }else {
            BigDecimal groupId = dynamicGroup.getDynamicGroupId();
            if (logger.isLoggable(Level.FINE)) {
               logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "resolved dynamic group id = " + groupId);
            }
            result = dynamicGroup.getSendToAddress();
         }
      }
      return result;
   }

   private Address resolveSendToCustom(BPDFlowComponentWorkerContext context, BPDActivity activity, BPDTaskActivity taskActivity) throws TeamWorksException {
      // A null or empty send-to expression is rejected before any evaluation.
      if (taskActivity.getSendTo() == null || taskActivity.getSendTo().length() == 0) {
         throw new TeamWorksException(Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.sendToIsEmpty",
                                                          LocaleUtils.getCurrentUserLocale()));
      }

      String errorMessage = Messages.getMessage(LocaleUtils.getCurrentUserLocale(),
                                                "bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.sendTo",
                                                taskActivity.getSendTo());
      // The result must be a String, which is parsed as an Address. A participant-group address is
      // resolved to that participant's address, and any other address is used as parsed.
      Object temp = context.evaluateExpression(taskActivity.getSendTo(), errorMessage);
      if (!(temp instanceof String)) {
         throw new TeamWorksException(Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.sendTo",
                                                          LocaleUtils.getCurrentUserLocale(),
                                                          new Object[] { temp, taskActivity.getSendTo() }));
      }

      Address address = new Address((String) temp);
      if (address.isToParticipantGroup()) {
         address = resolveParticipantAddress(context, activity, address.getName());
      }

      return address;
   }


   private Address resolveSendToAdHocUserGroup(final BPDFlowComponentWorkerContext context, final BPDActivity activity, final BPDTaskActivity taskActivity) throws TeamWorksException {
      final String METHOD_NAME = "resolveSendToAdHocUserGroup";
      // Activity and process names are captured up front for the description of the temporary
      // group built in the callback below.
      final String activityName = context.getBPDExecutionTreeNode().getFlowObject().getName();
      final String processName = context.getBPDExecutionContext().getInstanceName();

      if (logger.isLoggable(Level.FINE)) {
         logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "resolveSendToAdHocUserGroup(): variable binding = " + taskActivity.getSendToAdHocUserGroupVariableBinding());
      }
      if (taskActivity.getSendToAdHocUserGroupVariableBinding() == null || taskActivity.getSendToAdHocUserGroupVariableBinding().length() == 0) {
         throw new TeamWorksException(Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.sendToAdHocUserGroup.notSpecified",
                                                          LocaleUtils.getCurrentUserLocale()));
      }


      Object value = null;
      String errorMessage = Messages.getMessage(LocaleUtils.getCurrentUserLocale(),
                                                "bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.sendToAdhHocUserGroup.cantEvaluate",
                                                taskActivity.getSendToAdHocUserGroupVariableBinding());

      String script = null;
      try {
         //turn the variable binding into a script expression
         VariableBindingScriptifier varBindingScriptifier = new VariableBindingScriptifier();
         // The variable binding is turned into a script expression. A failure here is rewrapped
         // with the can't-evaluate message for that binding.
         script = varBindingScriptifier.scriptify(taskActivity.getSendToAdHocUserGroupVariableBinding());
      }
      catch (TeamWorksException ex) {
         throw new TeamWorksException(errorMessage, ex);
      }
      value = context.evaluateExpression(script, errorMessage);
      if (value == null) {
         //Report an uninitialized variable instead of continuing without an address
         throw new TeamWorksException(Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.expression.notInitialized",
                                                          LocaleUtils.getCurrentUserLocale(),
                                                          new Object[] { script }));
      }
      // The helper turns the value into an address. Its callbacks resolve participant groups
      // through this worker, build a temporary group described by the activity and process names,
      // and raise errors as TeamWorksRuntimeException.
      Address address = TaskAddressHelper.resolveAddress(value, new TaskAddressHelper.AddressResolutionContext() {
         public Address resolveParticipantAddress(String participantGroupName) throws TeamWorksException {
            return BPDActivityWorker.this.resolveParticipantAddress(context, activity, participantGroupName);
         }
         public UserGroup createTemporaryUserGroupObject() {
            UserGroup group = new UserGroup();
            group.setName("Ad-Hoc Group");
            group.setDescription("Automatically created for \"" + activityName + "\" activity in \"" + processName + "\" process");
            return group;
         }
         public void handleError(String message) {
            throw new TeamWorksRuntimeException(message);
         }
      });

      // A null address is reported with the binding and the evaluated value.
      if (address == null) {
         throw new TeamWorksException(Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.sendToAdHocUserGroup.invalidListValue",
                                                          LocaleUtils.getCurrentUserLocale(),
                                                          new Object[] { taskActivity.getSendToAdHocUserGroupVariableBinding(), value }));
      }
      return address;
   }

   /**
    * Looks the name up in the current versioning context and hands the reference to the overload
    * below.
    */
   private Address resolveParticipantAddress(BPDFlowComponentWorkerContext context, BPDActivity activity, String participantGroupName) throws TeamWorksException {
      VersioningContext versioningContext = context.getBPDExecutionTreeNode().getCurrentVersioningContext();
      Reference<POType.Participant> participantRef = ReferenceHelper.getParticipantByName(versioningContext, participantGroupName);
      return resolveParticipantAddress(context, activity, participantRef);
   }

   /**
    * A participant defined as an organization expression resolves to its dynamic group's address.
    * Any other participant, including one not found, is resolved by the delegate with the
    * reference prefixed by the dependency path from the root.
    */
   private Address resolveParticipantAddress(BPDFlowComponentWorkerContext context, BPDActivity activity, Reference<POType.Participant> participantRef) throws TeamWorksException {
      Participant participant = ParticipantFactory.getInstance().findByPrimaryKey(context.getBPDExecutionTreeNode().getCurrentVersioningContext(), participantRef);
      DynamicGroup dgroup = resolveParticipantIfNecessary(context, participantRef, participant, null, (BPDActivityImpl) activity);
      if (dgroup == null) {
         return ParticipantGroupsDelegateFactory.getInstance().newInstance().resolveAddress(context.getBPDExecutionContext().getRootVersioningContext(),
                                                                                            Reference.prepend(context.getBPDExecutionTreeNode().getDependencyPathFromRoot(), participantRef));
      }
      else
      {
         return dgroup.getSendToAddress();
      }
   }

   private DynamicGroup resolveParticipantIfNecessary(
                                                      BPDFlowComponentWorkerContext context, Reference<POType.Participant> pRef, Participant p,
                                                      TaskRoutingPolicyImpl routingPolicy, BPDActivityImpl activity
                                                      ) throws TeamWorksException {
      // Returns null unless the participant exists and is defined as an organization expression.
      // In that case its expression is resolved into a dynamic group with the lane's participant
      // passed along.
      if (p != null && p.isDefinedAsOrganizationExpression()) {
         final BPDLaneImpl lane;
         lane = activity.getFlowObject().getLane();
         return DynamicGroupHelper.resolveDynamicGroup(
                  context.getBPDExecutionContext().getRootVersioningContext(),
                  Reference.prepend(context.getBPDExecutionTreeNode().getDependencyPathFromRoot(),
                                    pRef).getDependencyPath(),
                  p.getOrganizationExpression(),
                  context,
                  lane.getAttachedParticipant());
      }
      return null;
   }

   /**
    * Check if a DynamicGroup has exactly one constraint which is of participant type (0) and
    * is an 'exact user' match (0).  Participant Organization expressions, and certain wildcards may cause the
    * constraint to not produce exactly one user.
    */
   private boolean canResolveDynamicGroupToSingleSimpleParticipant(DynamicGroup dynamicGroup, BPDFlowComponentWorkerContext context) throws TeamWorksException {
      if (dynamicGroup.getConstraints() != null && dynamicGroup.getConstraints().size() == 1) {
         List constraints = dynamicGroup.getConstraints();
         DynamicGroupConstraint constraint = (DynamicGroupConstraint) constraints.get(0);
         if (constraint.getConstraintType() != 0) {
            return false;
         }
         Reference<POType.Participant> participantRef = POType.Participant.cast(constraint.getLibraryElementRef());
         // The constraint's participant is loaded in the node's versioning context, not the
         // current versioning context that resolveParticipantAddress uses.
         Participant participant = ParticipantFactory.getInstance().findByPrimaryKey(context.getBPDExecutionTreeNode().getVersioningContext(),
                                                                                     participantRef);
         if (participant.isDefinedAsOrganizationExpression()) {
            return false;
         }
         return constraint.getMatchType() == 0;
      } else {
         return false;
      }
   }
   /**
    * Check if a DynamicGroup has exactly one constraint which is of role type (2) and
    * is an 'exact user' match (0).
    */
   private boolean canResolveDynamicGroupToSingleRole(DynamicGroup dynamicGroup) {
	   // Zero or several constraints, or a null list, return false, as in the participant check
	   // above.
	   if (dynamicGroup.getConstraints() != null && dynamicGroup.getConstraints().size() == 1) {
		   List constraints = dynamicGroup.getConstraints();

		   DynamicGroupConstraint constraint = (DynamicGroupConstraint) constraints.get(0);
		   if (constraint.getConstraintType()!= 2) {
			   return false;
		   }
		   return constraint.getMatchType() == 0;
	   } else {
		   return false;
	   }   
   }

   /**
    * Rules are tried in order, and the first satisfied one supplies the expression. No rules or no
    * match returns null, which sends the caller to the default recipient.
    */
   private OrganizationExpression resolveRoutingPolicyOrganizationExpression(TaskRoutingPolicyImpl routingPolicy, BPDFlowComponentWorkerContext context) throws TeamWorksException {
      if (routingPolicy.getRules() != null) {
         for (Iterator iterator = routingPolicy.getRules().iterator(); iterator.hasNext();) {
            TaskRoutingPolicyRuleImpl rule = (TaskRoutingPolicyRuleImpl) iterator.next();
            if (isRuleSatisfied(rule, routingPolicy, context)) {
               return rule.getSendToOrganizationExpression();
            }
         }
      }
      return null;
   }

   private boolean isRuleSatisfied(TaskRoutingPolicyRuleImpl rule, TaskRoutingPolicyImpl routingPolicy, BPDFlowComponentWorkerContext context) throws TeamWorksException {
      // Each policy variable is paired with the rule's value at the same index, and blank values
      // are skipped. With no variables, or only blank values, the rule matches, so rule order
      // decides which one applies.
      if (routingPolicy.getVariables() != null) {
         String[] variables = routingPolicy.getVariables();
         for (int i = 0; i < variables.length; i++) {
            String expr = variables[i];
            String value = rule.getValuesToMatch(i);
            if (value != null && value.trim().length() != 0) {
               value = value.trim();
               // Example: variable tw.local.amount with value ">1000" gives tw.local.amount>1000,
               // and value 5 gives tw.local.amount==5.
               if (value.startsWith("<") || value.startsWith(">") || value.startsWith("!=")) {
                  expr = expr + value;
               }
               else {
                  expr = expr + "==" + value; //TODO: this is flawed for String values.
                  //Most likely need to be including the simple quotes
               }
               String errorMessage = Messages.getMessage(LocaleUtils.getCurrentUserLocale(), "bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.sendTo", expr);
               Object temp = context.evaluateExpression(expr, errorMessage);


               // A non-Boolean result fails the rule just as false does. The rule matches only if
               // every evaluated comparison is true.
               if (temp instanceof Boolean) {
                  boolean eval = ((Boolean) temp).booleanValue();
                  if (!eval) {
                     return false;
                  }
               }
               else {
                  // FALSE!
                  return false;
               }
            }
         }
      }
      return true;
   }

   /**
    * True when the activity has no loop, or when ignoreMIData is set. For an activity with a loop
    * type, only the worker that runs the implementation directly runs pre- and post-assignments.
    */
   public boolean canExecutePreAndPostAssignments(BPDFlowComponentWorkerContext context, BPDFlowComponentModel model) throws TeamWorksException {
      BPDActivity activity = (BPDActivity) model;
      return
         activity.getLoopType() == null ||
         0 == activity.getLoopType().intValue() ||
         ignoreMIData;
   }

   /**
    * True when the activity has no loop, or when ignoreMIData is not set. This is the reverse of
    * the check above for an activity with a loop type.
    */
   public boolean canExecuteAttachedEvents(BPDFlowComponentWorkerContext context, BPDFlowComponentModel model) throws TeamWorksException {
      BPDActivity activity = (BPDActivity) model;
      return activity.getLoopType() == null || 0 == activity.getLoopType().intValue() || !ignoreMIData;
   }

   public boolean shouldIgnoreMIData() {
      return ignoreMIData;
   }

   public void setIgnoreMIData(boolean ignoreMIData) {
      this.ignoreMIData = ignoreMIData;
   }

   public boolean isLoopStep() {
      return loopStep;
   }

   public void setLoopStep(boolean loopStep) {
      this.loopStep = loopStep;
   }

   public boolean isLastLoopStep() {
      return lastLoopStep;
   }

   public void setLastLoopStep(boolean lastLoopStep) {
      this.lastLoopStep = lastLoopStep;
   }

   public void cancelWork(BPDFlowComponentWorkerContext context, BPDFlowComponentModel model) throws TeamWorksException {
      // Uses the diagram of the current node.
      cancelWork(context, context.getBPDExecutionTreeNode().getDiagram(), model);
   }

   /**
    * Cancels the activity and closes every task id still in createdTasks, using the user
    * configured for closing tasks. Unless the token is orphaned, each task not yet closed also
    * fires a terminated event and writes a tracking record. With no created tasks, only the
    * terminated event fires.
    */
   public void cancelWork(BPDFlowComponentWorkerContext context, BPDBusinessProcessDiagram diagram, BPDFlowComponentModel model) throws TeamWorksException {
      final String METHOD_NAME = "cancelWork";
      if (logger.isLoggable(Level.FINE)) {
         if(model != null && model.getFlowObject()!= null) {
            logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "BEGIN: cancelWork(), flowObject: " + model.getFlowObject().getName());
         } else {
            logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "BEGIN: cancelWork(), model: " + model);
         }

      }
      //When we are canceling a work with orphaned tokens we do not want
      //to mark the activity as failed.
      FlowObjectExecutionTreeNode flowObjectExecutionTreeNode = (FlowObjectExecutionTreeNode)context.getBPDExecutionTreeNode();
      MonitorEventPoint eventPoint = null;
      // An orphaned token leaves eventPoint null. Every later use of it is behind the same orphan
      // check or a null check.
      if (!hasOrphanedToken(flowObjectExecutionTreeNode)) {
         eventPoint = flowObjectExecutionTreeNode.getEventPoints(diagram).ACTIVITY_TERMINATED;
      }
      if (createdTasks != null) {
         Iterator iter = createdTasks.iterator();
         while (iter.hasNext()) {
            BigDecimal taskId = new BigDecimal((String) iter.next());
            String userToCloseTheTask = TWConfiguration.getInstance().getServer().getBpdEngine().getUserToCloseTask();
            BigDecimal userIdToCloseTheTask = ID.getBigDecimal(UserOrgModule.getInstance().getRealIdFromPrincipalName(userToCloseTheTask));

            Task taskToAction = TaskUtil.getTask(ID.get(POType.Task, taskId));

            if (!hasOrphanedToken(flowObjectExecutionTreeNode)) {
               // Already closed tasks get no terminated event; the close below still runs for
               // them.
               if (!taskToAction.getStatus().equals(Task.STATUS_CLOSED) && eventPoint.isEnabled()) {
            	   MonitorEventRecord eventRecord = generateMonitorEventRecord(context, (BPDActivity) model, taskId.toString());
                  if (userIdToCloseTheTask != null) {
                     UserInfo userInfo = UserCore.getUserInfoObject(userIdToCloseTheTask);
                     if (userInfo != null) {
                        // Add as close role, the user info of the task closer
                        MonitorEventRecord.ModelRecord step = MonitorEventHelper.findStepModel(eventRecord);
                        // When the closing user can be found, that user becomes the role on the
                        // event.
                        step.instance.role = MonitorEventHelper.getRoleRecord(userInfo);
                     }
                  }
                  eventPoint.fire(eventRecord);
               }            
               
               //Task tracking stops tracking the task when it is closed
          		if (!taskToAction.getStatus().equals(Task.STATUS_CLOSED) && flowObjectExecutionTreeNode.findBPDExecutionContext().isTrackingEnabled()
   						&& TWConfiguration.getInstance().getCommon().getPerformanceServerCommunication().isEnabled()) {
          			trackEventCompletionTask(flowObjectExecutionTreeNode,flowObjectExecutionTreeNode.findBPDExecutionContext(),
          					flowObjectExecutionTreeNode.getFlowObject(), context, taskId.toString());
          		}
            }
            // Runs for every listed task, orphaned or not, before the task is saved.
            TaskCore.changeTaskStatus(Task.STATUS_CLOSED, taskToAction, userIdToCloseTheTask, false);
            TaskUtil.saveTask(taskToAction);

            if (logger.isLoggable(Level.FINE)) {
               logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Task " + taskId + " closed.");
            }
         }
      }
      else if (eventPoint != null && eventPoint.isEnabled() && !hasOrphanedToken(flowObjectExecutionTreeNode)) {
         // There were no tasks created for this activity.
    	  MonitorEventRecord eventRecord = generateMonitorEventRecord(context, (BPDActivity) model);
         eventPoint.fire(eventRecord);
      }
   }

    /**
     * True when this node, or any ancestor below the root node, has no flow object. Walking stops
     * at the root node or at a null parent.
     */
    private boolean hasOrphanedToken(BPDExecutionTreeNode node) {
        if (node.getFlowObjectQuietly() == null) {
            return true;
        }
        
        BPDExecutionTreeNode parent = node.getParent();
        while(parent != null && !(parent instanceof RootBPDExecutionTreeNode)) {
            if (parent.getFlowObjectQuietly() == null) {
                return true;
            }
            parent = parent.getParent();
        }
        
        return false;
    }

    /**
     * Returns the field itself, not a copy. It is null until createTask runs.
     */
    public List<String> getCreatedTaskIds() {
        return createdTasks;
    }

    /**
     * This method creates schedule task over quartz.
     *
     * @param bpdInstanceId
     * @param taskId
     * @param userId
     * @throws Exception
     */
    private void scheduleSystemLaneActivityTaskExecution(BPDInstanceId bpdInstanceId, BigDecimal taskId, BigDecimal userId) throws Exception
    {
      final String METHOD_NAME = "scheduleSystemLaneActivityTaskExecution";
        // A fresh GUID and the instance id become keywords on the scheduled task. The task is
        // scheduled at the current time with no repeat string.
        String guid = GUID.generateGUID();
        com.alvilin.server.scheduler.ScheduledTask task = new com.alvilin.server.scheduler.ScheduledTask();
        task.setScheduledTime(new Date());
        task.setRepeatString(null);
        task.setExecClassName(ExecuteSystemLaneActivityTask.class.getName());
        // The arguments string carries the task id and user id for ExecuteSystemLaneActivityTask.
        task.setArguments(new ExecuteSystemLaneActivityTask.Arguments(taskId, userId).toString());
        task.setDescription("SystemLane activity " + taskId);
        task.setBlackoutCalendarId(1);
        task.setBlackoutBehavior(BlackoutBehavior.EXECUTE_ONE_AFTER_BLACKOUT);
        task.setQueueId(-101);
        task.setInClosingTransaction(false);
        List<String> keywords = new LinkedList<String>();
        keywords.add(BPDSchedulerHelper.getGuidKeyword(guid));
        keywords.add(BPDSchedulerHelper.getBpdInstanceKeyword(bpdInstanceId.getData()));
        task.setKeywords(keywords);
        BPDSchedulerHelper.scheduleTask(task, true);
        if (logger.isLoggable(Level.FINE)) {
          logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "SystemLane Activity task is scheduled. guid = " + guid);
        }

    }


	/**
	 * Whether the SCA service attached to a receive task should be emulated by a user task.
	 */
    private boolean isAISToBeEmulated(BPDFlowComponentWorkerContext context, BPDActivity activity) throws TeamWorksException {
        return isAISToBeEmulated( context.getBPDExecutionTreeNode(), activity );
    }
    
    /**
     * Decides whether a receive task's SCA service is run as a user task. Only BPDTaskActivityImpl
     * with an attached SCA service is checked, and the result is true only in the repository.
     * Example: an implemented, in-sync, active service gives (false || false || false) && true,
     * which is false; with isImplemented false the result is true.
     */
    public static boolean isAISToBeEmulated(BPDExecutionTreeNode executionTreeNode, BPDActivity activity) throws TeamWorksException 
	{
		final String METHOD_NAME = "isAISToBeEmulated";

		BPDTaskActivity taskActivity = ((BPDTaskActivity) activity.getImplementation());
        if (taskActivity instanceof BPDTaskActivityImpl) {
			VersioningContext rootContext = executionTreeNode.getRootVersioningContext();
			DependencyPath pathFromRoot = executionTreeNode.getDependencyPathFromRoot();
			Reference<POType.TWProcess> startProcessRef = taskActivity.getAttachedActivityId();
			BasedReference<POType.TWProcess> processRef = BasedReference.get(rootContext, pathFromRoot, startProcessRef);

			TWProcess process = TWProcessFactory.getInstance().findByPrimaryKey( rootContext, processRef );

            if (TWProcess.ServiceType.SCA.getType().equals(process.getProcessType())) {
				// this is an SCA service, so check its isImplemented variable
				boolean isImplemented = true;

				List<TWProcessVariable> variables = process.getProcessVariables();
				for (final TWProcessVariable variable : variables) {
					// With no variable named isImplemented, the service counts as implemented. If
					// several match, the last one wins, and parseBoolean yields false for anything
					// but "true" in any case, null included.
					if ("isImplemented".equals(variable.getName())) {
						isImplemented = Boolean.parseBoolean(variable.getDefaultValue());
					}
				}

				boolean isRepository = EnvironmentServicesDelegateFactory.getInstance().newInstance().isRepository();
				boolean isOutOfSync = false;
				boolean isDeployedState = true;

				// Out-of-sync and deployment checks run only in the repository, since the result
				// is false outside it anyway.
				if(isRepository) {
					// check if the process is out of sync with implementation
					POVersionSummary versionSummary =
						VersionedAccess.get().readAccess(process.getVersioningContext(), new TeamWorksCallable<POVersionSummary, TeamWorksException>() {
							public POVersionSummary call() throws TeamWorksException {
								POVersionSummary versionSummary = VersionedAccess.get().getThreadSnapshotContext().getPOVersionSummary(process.getId());
								return versionSummary;
							}
						});

					if (versionSummary != null) {
						for (final ValidationError ve : versionSummary.getValidationErrors()) {
							if (SCAConnector.VALIDATION_MESSAGE_ID_OUT_OF_SYNC_WITH_IMPLEMENTATION.equals(ve.getMessageId())) {
								isOutOfSync = true;
								break;
							}
						}
					}

					// check if process is in deployed state
                    try {
                        // A null state counts as deployed. If reading the state fails, the error
                        // is logged and the service still counts as deployed.
                        WrappedState state = PALServicesDelegateFactory.getInstance().newInstance().getState(rootContext);
                        isDeployedState = state == null
                                          || State.Active.equals(state.getState())
                                          || State.Inactive.equals(state.getState());
                    } catch ( TeamWorksException e ) {
                        FFDCFilter.processException(e, BPDActivityWorker.class.getName(), "1867", activity);
                        logger.log( Level.SEVERE, "Unable to get PAL state", e);
                    }
				}

				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Is Emulate Properties. isImplemented = " + isImplemented
							+ " isOutOfSync = " + isOutOfSync + " isDeployedState = " + isDeployedState + " isRepository = " + isRepository);
				}
				return (!isImplemented || isOutOfSync || !isDeployedState) && isRepository;//emulate only on the repository
			}
		}
		return false;

	}
    
    
    		/**
    		 * Queues a tracking record for a cancelled task. Start and end are both the current
    		 * time, the point is the activity's skip id, and the task id gets the same "a" suffix
    		 * as in createTask. Nothing is queued when tracking is off or createdTasks is null or
    		 * empty.
    		 */
    		private void trackEventCompletionTask(FlowObjectExecutionTreeNode flowObjectExecutionTreeNode, BPDExecutionContext execContext, BPDFlowObject flowObject, BPDFlowComponentWorkerContext workerContext, String cancelledTaskId) throws TeamWorksException{
    			    		    
    		    if(execContext.isTrackingEnabled() && TWConfiguration.getInstance().getCommon().getPerformanceServerCommunication().isEnabled())
    		    {        
    		    	if (null != createdTasks && !createdTasks.isEmpty())
    		    	{                               
    		    		String taskId = null;                         		        		    		         		        
    		    		Timestamp start_end_time =  new Timestamp(System.currentTimeMillis());
    		    		BPDBusinessProcessDiagram bpd = flowObjectExecutionTreeNode.getDiagram();

    		    		TrackedValuesRecord trackedValuesRecord = new TrackedValuesRecord(execContext, null);
    		    		
    		    		taskId = cancelledTaskId;
    		    		taskId = taskId + "a";  		    		
    		    		trackedValuesRecord.setTaskId(taskId);            		   				
    		    		trackedValuesRecord.setStartTime(start_end_time);
    		    		trackedValuesRecord.setEndTime(start_end_time);
    		    		trackedValuesRecord.setBpdName(bpd.getDisplayName());
    		    		trackedValuesRecord.setStartingProcessGuid(((BPDBusinessProcessDiagramImpl)bpd).getGuid());                   
    		    		trackedValuesRecord.setStartingProcessContext(bpd.getVersioningContext());
    		    		trackedValuesRecord.setActivityName(flowObjectExecutionTreeNode.getFlowObjectName());

    		    		trackedValuesRecord.setBpdName(bpd.getDisplayName());
    		    		trackedValuesRecord.setStartingProcessGuid(((BPDBusinessProcessDiagramImpl)bpd).getGuid());                   
    		    		trackedValuesRecord.setStartingProcessContext(bpd.getVersioningContext());    		    		    
    		    		//this next step is done to treat activities inside folders as a virtual Process
    		    		trackedValuesRecord.setGroupExternalUniqueId(((BPDBusinessProcessDiagramImpl)bpd).getGuid());
    		    		trackedValuesRecord.setGroupVersioningContext(workerContext.getBPDExecutionTreeNode().getVersioningContext());     		                                                  
    		    		trackedValuesRecord.setPointExternalUniqueId(BPDTrackingFactory.generateActivitySkipEuid(flowObject));
    		    		trackedValuesRecord.setPointVersioningContext(workerContext.getBPDExecutionTreeNode().getVersioningContext());                                             
    		    		trackedValuesRecord.setWhen(execContext.getCurrentTimestamp());
    		    		new TransferQueue().queueForTransfer(trackedValuesRecord, 0);
    		    	}
    		    }
    		}

    /*
     * Determines whether the execution context used by this task should never be saved.
     */
    private boolean getNeverSaveExecContext(BPDFlowComponentWorkerContext context, BPDTaskActivity taskActivity) throws TeamWorksException {
        // True only for a "no task" activity. It becomes false when the attached service is SCA
        // and the first SCAConnector item is asynchronous with operation style 0. The loop stops
        // at the first connector item whether or not it matches.
        boolean result = taskActivity.isNoTask();
        if(result) {
            // For an SCA service whose connector is invoked asynchronously with operation style 0, keep the execution context.
            VersioningContext rootContext = context.getBPDExecutionContext().getRootVersioningContext();
            DependencyPath pathFromRoot = context.getBPDExecutionTreeNode().getDependencyPathFromRoot();
            Reference<POType.TWProcess> startProcessRef = taskActivity.getAttachedActivityId();
            BasedReference<POType.TWProcess> processRef = BasedReference.get(rootContext, pathFromRoot, startProcessRef);
            TWProcess process = TWProcessFactory.getInstance().findByPrimaryKey(rootContext, processRef);

            if(TWProcess.ServiceType.SCA.getType().equals(process.getProcessType())) {
                List<TWProcessItem> processItemList = process.getProcessItems();
                for(TWProcessItem processItem : processItemList) {
                    if("SCAConnector".equals(processItem.getTWComponentName())){
                        SCAConnector scac = (SCAConnector)processItem.getTWComponentPO();
                        if(scac.getIsAsyncInvocation() && scac.getOperationStyle().intValue() == 0) {
                            result = false;
                        }
                        break;
                    }
                }
            }
        }

        return result;
    }

}
