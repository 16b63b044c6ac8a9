/*
 * Runs one process-diagram activity across several engine calls, keeping its progress in persisted
 * fields so each doWork call resumes where the last one stopped. doWork either starts a standard
 * loop or multi-instance run by asking for child executions, judges each later iteration, or runs
 * the activity's implementation when there is no loop or ignoreMIData is set. A task
 * implementation resolves recipient, priority, subject and due date, creates tasks through the
 * task service and waits for a completion notification, then maps outputs on the next call. A
 * script runs at once, and a sub-process yields a creation request and completes on the following
 * call.
 */
package com.alvilin.bpd.component.flowcomponent.activity.worker;

import com.ibm.ffdc.Manager;
import com.lombardi.annotation.serialization.DefaultValueSafe;
import com.lombardi.annotation.serialization.Persisted;
import com.lombardi.langutil.collections.CollectionsFactory;
import com.lombardi.langutil.templates.UnaryFunction;
import com.alvilin.bpd.component.flowcomponent.activity.model.BPDActivity;
import com.alvilin.bpd.component.flowcomponent.activity.model.BPDActivityImpl;
import com.alvilin.bpd.component.flowcomponent.activity.model.BPDActivityImplementation;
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
import com.alvilin.bpd.runtime.engine.BPDTokenSnapshot;
import com.alvilin.bpd.runtime.engine.FlowObjectExecutionTreeNode;
import com.alvilin.bpd.runtime.engine.RootBPDExecutionTreeNode;
import com.alvilin.bpd.runtime.engine.WorkResult;
import com.alvilin.bpd.runtime.engine.quartz.BPDSchedulerHelper;
import com.alvilin.bpd.runtime.engine.quartz.ExecuteSystemLaneActivityTask;
import com.alvilin.bpd.runtime.engine.workresult.FlowObjectCompletedWorkResult;
import com.alvilin.bpd.runtime.engine.workresult.WaitForNotificationWorkResult;
import com.alvilin.client.LocaleUtils;
import com.alvilin.client.delegate.EnvironmentServicesDelegateFactory;
import com.alvilin.client.delegate.OfficeServicesDelegate;
import com.alvilin.client.delegate.OfficeServicesDelegateFactory;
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
import com.alvilin.client.persistence.Task;
import com.alvilin.client.persistence.TaskFactory;
import com.alvilin.client.persistence.TimeSchedule;
import com.alvilin.client.persistence.UserGroup;
import com.alvilin.client.persistence.common.BasedReference;
import com.alvilin.client.persistence.common.DependencyPath;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;
import com.alvilin.client.persistence.common.versioning.ReferenceHelper;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.component.common.workflow.ExecutionContextHelper;
import com.alvilin.component.trackingpoint.worker.TrackedValuesRecord;
import com.alvilin.core.DynamicGroup;
import com.alvilin.core.DynamicGroupConstraint;
import com.alvilin.core.GUID;
import com.alvilin.core.Registry;
import com.alvilin.core.TeamWorksException;
import com.alvilin.core.TeamWorksRuntimeException;
import com.alvilin.core.UserInfo;
import com.alvilin.core.config.TWConfiguration;
import com.alvilin.core.routing.Address;
import com.alvilin.core.script.js.TaskAddressHelper;
import com.alvilin.core.script.js.VariableBindingScriptifier;
import com.alvilin.data.criticalpath.DueDateData;
import com.alvilin.logger.WLELoggerConstants;
import com.alvilin.sca.context.SessionContextHelper;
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
import com.alvilin.server.monitor.MonitorEventEmitter;
import com.alvilin.server.monitor.MonitorEventHelper;
import com.alvilin.server.monitor.MonitorEventRecord;
import com.alvilin.server.monitor.MonitorEventType;
import com.alvilin.server.queue.TransferQueue;
import com.alvilin.server.scheduler.BlackoutBehavior;
import com.alvilin.server.scheduler.ScheduledTask;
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
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;

/**
 * Flow Object Worker that processes BPD Flow Component for an Activity (task, script or sub-process,
 * optionally looped or multi-instance).
 */
@Persisted public class BPDActivityWorker implements BPDFlowComponentWorker {

   /**
    * Serialization version id for this persisted worker; the instance fields below are the state
    * carried from one doWork call to the next.
    */
   private static final long serialVersionUID = -3067587026118750838L;

   /**
    * Static, so it is shared by all workers rather than held per instance; message keys passed to
    * logger.log, such as the one in findPriorityId, resolve against the named resource bundle.
    */
   private static Logger logger = Logger.getLogger(WLELoggerConstants.WLE_LOGGER,
                                                   "WLEPIIMessages");

   /**
    * Used as the source class in every logp call.
    */
   private static final String CLASS_NAME = BPDActivityWorker.class.getName();

   /**
    * Progress codes held in state: nothing done yet, task(s) created and awaiting completion, loop
    * children requested, and sub-process requested. doWork, executeImplementation and
    * canContinueWithoutWorkerData all branch on them.
    */
   private static final int STATE_NOT_INITIALIZED = 0;
   private static final int STATE_TASK_CREATED = 1;
   private static final int STATE_LOOP = 2;
   private static final int STATE_SUB_BPD_EXECUTED = 3;

   /**
    * Starts at STATE_NOT_INITIALIZED and is moved forward by doWork (to STATE_LOOP), createTask
    * (to STATE_TASK_CREATED) and the sub-process branch of executeImplementation (to
    * STATE_SUB_BPD_EXECUTED); nothing in this class sets it back.
    */
   private int state = STATE_NOT_INITIALIZED;
   /**
    * loopStep and lastLoopStep are written only through their setters and read only by
    * createDueDateSpecification, which uses them to decide when a parallel multi-instance step may
    * rewrite the shared due date data.
    */
   @DefaultValueSafe private boolean loopStep = false;
   /**
    * When true, doWork skips all loop handling and runs the implementation directly; it also flips
    * which of canExecutePreAndPostAssignments and canExecuteAttachedEvents returns true for a
    * looping activity.
    */
   private boolean ignoreMIData = false;
   @DefaultValueSafe private boolean lastLoopStep = false;

   /**
    * Evaluated once when a multi-instance activity starts; sequential iteration compares against
    * it to know when the last child has run.
    */
   private int miStartQuantity;
   /**
    * Index of the last child requested, -1 before any. It is passed as the child index in
    * CreateMIActivityChildWorkResult and is the counter isLoopMaximumReached tests against the
    * loop maximum.
    */
   private int miCounter = -1;

   /**
    * Ids, as strings, returned by createTasks. The first element is treated as the task for role
    * reassignment, system-lane scheduling, form and external data, output cleanup and
    * getCreatedTaskId; the field stays null until createTask runs, and cancelWork then does
    * nothing.
    */
   private List<String> createdTasks; // latest task list

   /**
    * No-op hook; this worker has nothing to prepare before pre-assignments run.
    */
   @Override
   public void beforePreAssignmentsExecution(BPDFlowComponentWorkerContext context, BPDFlowComponentModel model)
           throws TeamWorksException {
      // Nothing to do
   }

   /**
    * Each call returns the WorkResult that tells the engine what to do next. With ignoreMIData set
    * it runs the implementation directly; once state is STATE_LOOP every call goes to
    * evaluateLoopIterationWorkResult. Otherwise the loop type picks the path: none runs the
    * implementation, standard (1) asks for one child per iteration while the maximum and condition
    * allow, and multi-instance (2) evaluates a start quantity and asks for children one at a time
    * or all at once. Unknown loop or ordering codes throw RuntimeException.
    */
   @Override
   public WorkResult doWork(BPDFlowComponentWorkerContext context, BPDFlowComponentModel model)
           throws TeamWorksException {

      String METHOD_NAME = "doWork";
      if (logger.isLoggable(Level.FINE))
         logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "BEGIN: doWork() state = " + state);

      WorkResult workResult;

      // The model must be a BPDActivity; any other model type fails this cast.
      BPDActivity activity = (BPDActivity) model;

      // Checked before state, so a flagged worker never reaches loop handling even when the
      // activity has a loop type.
      if (ignoreMIData)
         workResult = executeImplementation(context, activity);
      else {
         // This early return bypasses the END log line below.
         if (state == STATE_LOOP)
            return evaluateLoopIterationWorkResult(context, activity);
         else {
            // Check if activity has a loop (loop type: 0 none, 1 standard, 2 multi-instance)
            // Otherwise just create the task
            if (activity.getLoopType() == null || 0 == activity.getLoopType().intValue()) {
               // A null loop type is handled exactly like code 0.
               workResult = executeImplementation(context, activity);
            } else if (1 == activity.getLoopType().intValue()) {
               // The maximum is tested first and the || short-circuits, so the loop condition is
               // not evaluated once the maximum is reached. With miCounter still -1 the test is -1
               // >= max - 1, true only for a maximum of 0 or less, so a maximum of 0 completes the
               // activity without running the body.
               if (isLoopMaximumReached(context, activity) || !evaluateLoopCondition(context, activity)) {
                  // The loop never starts here, so the activity completes with a plain completion
                  // result and state stays STATE_NOT_INITIALIZED.
                  workResult = new FlowObjectCompletedWorkResult();

                  if (context.getBPDExecutionContext().isMonitorEventEmissionEnabled()) {
                     MonitorEventEmitter.fireEvent(MonitorEventType.ACTIVITY_LOOP_CONDITION_FALSE,
                                                   generateMonitorEventRecord(context, activity));
                  }
               } else {
                  // Starts the first iteration as child index 0; setting STATE_LOOP routes the
                  // next doWork call to evaluateLoopIterationWorkResult instead of back through
                  // this branch.
                  miCounter = 0;
                  workResult = new CreateMIActivityChildWorkResult(1, miCounter);
                  state = STATE_LOOP;

                  if (context.getBPDExecutionContext().isMonitorEventEmissionEnabled()) {
                     MonitorEventEmitter.fireEvent(MonitorEventType.ACTIVITY_LOOP_CONDITION_TRUE,
                                                   generateMonitorEventRecord(context, activity));
                  }

               }
            } else if (2 == activity.getLoopType().intValue()) {
               // Stored so later sequential iterations can compare miCounter against it without
               // re-evaluating the expression.
               miStartQuantity = calcStartQuantity(context, activity);

               // A start quantity of 0 or below completes the activity without any child and
               // leaves state unchanged.
               if (miStartQuantity <= 0) {
                  workResult = new FlowObjectCompletedWorkResult();
               } else {
                  // MI ordering: 0 sequential, 1 parallel
                  if (activity.getMIOrdering() == null || 0 == activity.getMIOrdering().intValue()) {
                     // Sequential ordering, with null counted as 0: only child 0 is requested now,
                     // and evaluateLoopIterationWorkResult requests the rest one by one, so a
                     // quantity of 3 yields children 0, 1 and 2 in turn.
                     miCounter = 0;
                     workResult = new CreateMIActivityChildWorkResult(1, miCounter);

                     if (context.getBPDExecutionContext().isMonitorEventEmissionEnabled()) {
                        MonitorEventEmitter.fireEvent(MonitorEventType.ACTIVITY_LOOP_CONDITION_TRUE,
                                                      generateMonitorEventRecord(context, activity));
                     }
                  } else if (1 == activity.getMIOrdering().intValue()) {
                     // Parallel ordering: a single request for miStartQuantity children starting
                     // at index 0; miCounter is not advanced on this path.
                     workResult = new CreateMIActivityChildWorkResult(miStartQuantity, 0);

                     if (context.getBPDExecutionContext().isMonitorEventEmissionEnabled()) {
                        MonitorEventRecord eventRecord = generateMonitorEventRecord(context, activity);
                        MonitorEventRecord.ModelRecord step = MonitorEventHelper.findStepModel(eventRecord);
                        // The monitor event reports how many parallel instances were started, e.g.
                        // 5 for a start quantity of 5.
                        step.instance.started = miStartQuantity;
                        MonitorEventEmitter.fireEvent(MonitorEventType.ACTIVITY_PARALLEL_INSTANCES_STARTED, 
                                                      eventRecord);
                     }
                  } else {
                     throw new RuntimeException("Unknown multi instance ordering: "
                                                   + activity.getMIOrdering().intValue());
                  }
                  // Both known orderings end in STATE_LOOP; an unknown ordering throws above
                  // before state changes.
                  state = STATE_LOOP;
               }
            } else {
               throw new RuntimeException("Unknown loop type: " + activity.getLoopType().intValue());
            }
         }
      }

      if (logger.isLoggable(Level.FINE))
         logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "END: doWork(), result = " + workResult);

      return workResult;

   }

   /**
    * Returns true when no condition is set or it is blank, so such a standard loop is limited only
    * by its maximum. A set condition is evaluated in the activity's script context and must yield
    * a Boolean; any other result, null included, raises TeamWorksException from convertToBoolean.
    */
   private boolean evaluateLoopCondition(BPDFlowComponentWorkerContext context, BPDActivity activity) throws TeamWorksException {
      boolean loopCondition = true;
      if (activity.getLoopCondition() != null && activity.getLoopCondition().trim().length() > 0) {
         String errorMessageLocation =
         Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.loopCondition",
                             LocaleUtils.getCurrentUserLocale());
         loopCondition = convertToBoolean(context.evaluateExpression(activity.getLoopCondition(),
                                                                     errorMessageLocation), errorMessageLocation);
      }
      return loopCondition;
   }

   /**
    * Decides whether another standard-loop iteration would exceed the evaluated maximum; miCounter
    * is the index of the last child started, so the test is miCounter >= max - 1. With a maximum
    * of 3: the start (-1 >= 2 false) runs child 0, counters 0 and 1 still pass, and at 2 >= 2 the
    * loop finishes after three iterations. A null or empty maximum means no limit. The expression
    * is evaluated anew on every call.
    */
   private boolean isLoopMaximumReached(BPDFlowComponentWorkerContext context,
                                        BPDActivity activity) throws TeamWorksException {

      // Check to see if number of iterations have been reached
      if (activity.getLoopMaximum() != null && activity.getLoopMaximum().length() > 0) {
         final String errorMessageLocation =
         Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.loopMaximum",
                             LocaleUtils.getCurrentUserLocale());
         Object temp = context.evaluateExpression(activity.getLoopMaximum(),
                                                  errorMessageLocation);
         int loopMaximum = context.convertToInt(temp, errorMessageLocation);
         // Loop max takes precedence over the condition. If the counter = last
         // loop
         // iteration don't run the loop body and don't check the condition.
         // Just move on
         return miCounter >= loopMaximum - 1;
      } else
         return false;
   }

   /**
    * Determine if a particular child will produce an output in the case of a parallel MI
    */
   public boolean childWillProduceToken(BPDFlowComponentWorkerContext context,
                                        BPDActivity activity) throws TeamWorksException {
      String METHOD_NAME = "childWillProduceToken";

      if (logger.isLoggable(Level.FINE))
         logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "BEGIN: childWillProduceToken()");

      // A null or 0 flow condition code means no child yields a token; code 1 evaluates the
      // complex condition, which must return a Boolean; any other code throws RuntimeException.
      // The expression is evaluated in the context passed in, so each call reflects that context's
      // current variables.
      boolean result;

      // MI flow condition: 0 none, 1 complex
      if (activity.getMIFlowCondition() == null || 0 == activity.getMIFlowCondition()
                                                              .intValue()) {
         result = false;
      } else if (1 == activity.getMIFlowCondition().intValue()) {
         String errorMessageLocation =
         Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.complexFlowCondition",
                             LocaleUtils.getCurrentUserLocale());
         Object temp = context.evaluateExpression(activity.getMIComplexCondition(),
                                                  errorMessageLocation);
         // evaluate complex condition
         result = convertToBoolean(temp, errorMessageLocation);
      } else {
         throw new RuntimeException("Unknown MIFlowCondition type: "
                                       + activity.getMIFlowCondition());
      }

      if (logger.isLoggable(Level.FINE))
         logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "END: childWillProduceToken(), result = " + result);
      return result;
   }

   /**
    * Handles each doWork call after the loop has started; state stays STATE_LOOP throughout.
    * Standard loops re-check maximum and condition before each further child, sequential
    * multi-instance counts up to miStartQuantity, and parallel multi-instance never requests more
    * children, returning a completion result at once. The loop type is unboxed without a null
    * check because only the two looping branches of doWork set STATE_LOOP.
    */
   private WorkResult evaluateLoopIterationWorkResult(BPDFlowComponentWorkerContext context,
                                                      BPDActivity activity) throws TeamWorksException {
      WorkResult workResult;

      if (1 == activity.getLoopType().intValue()) {

         // Standard
         if (isLoopMaximumReached(context, activity)
                || !evaluateLoopCondition(context, activity)) {

            // Ends a standard loop after at least one iteration; this path returns
            // FinishActivityWorkResult, whereas doWork returns FlowObjectCompletedWorkResult when
            // the loop never starts.
            workResult = new FinishActivityWorkResult();

            if (context.getBPDExecutionContext().isMonitorEventEmissionEnabled()) {
               MonitorEventEmitter.fireEvent(MonitorEventType.ACTIVITY_LOOP_CONDITION_FALSE,
                                             generateMonitorEventRecord(context, activity));
            }
         } else {
            // The counter is bumped before the request, so the new child's index equals the number
            // of iterations already started.
            miCounter++;
            workResult = new CreateMIActivityChildWorkResult(1, miCounter);

            if (context.getBPDExecutionContext().isMonitorEventEmissionEnabled()) {
               MonitorEventEmitter.fireEvent(MonitorEventType.ACTIVITY_LOOP_CONDITION_TRUE,
                                             generateMonitorEventRecord(context, activity));
            }

         }

      } else if (2 == activity.getLoopType().intValue()) {
         if (activity.getMIOrdering() == null || 0 == activity.getMIOrdering().intValue()) {

            // Sequential
            if ((miCounter + 1) < miStartQuantity) {
               // miCounter holds the last started index, so with miStartQuantity 3 the calls made
               // at miCounter 0 and 1 request children 1 and 2; at miCounter 2 the test 3 < 3
               // fails and the activity finishes.
               miCounter++;
               workResult = new CreateMIActivityChildWorkResult(1, miCounter);

               if (context.getBPDExecutionContext().isMonitorEventEmissionEnabled()) {
                  MonitorEventEmitter.fireEvent(MonitorEventType.ACTIVITY_LOOP_CONDITION_TRUE,
                                                generateMonitorEventRecord(context, activity));
               }

            } else {
               workResult = new FinishActivityWorkResult();

               if (context.getBPDExecutionContext().isMonitorEventEmissionEnabled()) {
                  MonitorEventEmitter.fireEvent(MonitorEventType.ACTIVITY_LOOP_CONDITION_FALSE,
                                                generateMonitorEventRecord(context, activity));
               }

            }
         } else if (1 == activity.getMIOrdering().intValue()) {

            // Parallel
            if (activity.getMIFlowCondition() != null
                   && 1 == activity.getMIFlowCondition().intValue()) {
               // A complex flow condition (code 1) reports completion as
               // ComplexMIConditionActivityCompletedWorkResult; a null or other flow condition
               // finishes with FinishActivityWorkResult.
               workResult = new ComplexMIConditionActivityCompletedWorkResult();
            } else {
               workResult = new FinishActivityWorkResult();
            }
         } else {
            throw new RuntimeException("Unknown multi instance ordering: "
                                          + activity.getMIOrdering().intValue());
         }

      } else
         throw new RuntimeException("Unknown loop type");

      return workResult;
   }

   /**
    * Evaluates the start quantity expression and converts it to an int through the context;
    * evaluation or conversion failures propagate to doWork before any child is requested.
    */
   private int calcStartQuantity(BPDFlowComponentWorkerContext context,
                                 BPDActivity activity) throws TeamWorksException {

      final String errorMessageLocation =
      Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.startQuantity",
                          LocaleUtils.getCurrentUserLocale());
      // Get startQuantity
      Object temp = context.evaluateExpression(activity.getStartQuantity(),
                                               errorMessageLocation);
      return context.convertToInt(temp, errorMessageLocation);
   }

   /**
    * Accepts only a java.lang.Boolean. Anything else, including null or the string "true", raises
    * TeamWorksException whose localized message names the location and the offending value.
    */
   private boolean convertToBoolean(Object obj, String errorMessageLocation) throws TeamWorksException {
      if (obj instanceof Boolean)
         return ((Boolean) obj).booleanValue();
      else {
         throw new TeamWorksException(Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.notABoolean",
                                                          LocaleUtils.getCurrentUserLocale(),
                                                          new Object[] { errorMessageLocation,
                                                                        obj }));
      }
   }

   /**
    * Runs the activity's implementation and returns the matching result. Tasks take two calls
    * (create, then handle completion), scripts one, and sub-processes two (request the
    * sub-process, then complete), with state telling the calls apart. A null implementation
    * completes immediately, and an unknown implementation type throws RuntimeException.
    */
   private WorkResult executeImplementation(BPDFlowComponentWorkerContext context, BPDActivity activity) throws TeamWorksException {
      String METHOD_NAME = "executeImplementation";

      if (logger.isLoggable(Level.FINE))
         logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "executeImplementation(...) ");
      WorkResult workResult;
      BPDActivityImplementation activityImplementation = activity.getImplementation();
      // Returning here leaves state untouched, so an activity with no implementation completes on
      // every call.
      if (activityImplementation == null)
         return new FlowObjectCompletedWorkResult();

      if (activityImplementation instanceof BPDTaskActivity) {
         BPDTaskActivity taskActivity = (BPDTaskActivity) activityImplementation;
         // A task activity may also be a form task or an external task; each typed view is null
         // when it does not apply, and the later helpers branch on which one is non-null.
         BPDInfoPathFormTaskActivity formTaskActivity = taskActivity instanceof BPDInfoPathFormTaskActivity ?
                                                        (BPDInfoPathFormTaskActivity) taskActivity :
                                                        null;
         BPDExternalTaskActivity extTaskActivity = taskActivity instanceof BPDExternalTaskActivity ?
                                                   (BPDExternalTaskActivity) taskActivity :
                                                   null;
         // Each kind keeps its own attached id; when none is set there is nothing to give a user,
         // so the activity completes without creating a task and without changing state.
         if (taskActivity.getAttachedActivityId() == null && (formTaskActivity == null
                                                                 || formTaskActivity.getAttachedActivityId() == null)
                                                             && (extTaskActivity == null
                                                                 || extTaskActivity.getAttachedActivityId() == null)) {
            if (logger.isLoggable(Level.FINE))
               logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "executeImplementation(...) no attachedActivityId or attachedFormId or attachedExternalActivityId");
            return new FlowObjectCompletedWorkResult();
         }

         // A resumed worker that carries exception data neither creates a task nor maps outputs;
         // it waits again for the completion notification tied to this token. The worker data must
         // be a TaskActivityWorkerData, as it is cast without a check.
         if (context.getWorkerData() != null && ((TaskActivityWorkerData) context.getWorkerData()).isResumed()
                && ((TaskActivityWorkerData) context.getWorkerData()).isExceptionDataPresent()) {
            workResult = new WaitForNotificationWorkResult(new TaskActivityCompletedNotificationFilter(context.getToken()));

            // Execute this lane's Activity tasks automatically w/o user intervention
            if (TWConfiguration.getInstance().getServer().getBpdEngine().isAutorunSystemlaneTasksOnResume()) {
               // Optionally schedules automatic execution of the system-lane task on resume; this
               // reads createdTasks.get(0), so it relies on createTask having run in an earlier
               // call of this worker.
               executeSystemLaneActivityTask(context,
                                             ((BPDLane) activity.getFlowObject().getLane()).getSystemLane());
            }
         } else {

            // The first call creates the task(s) and moves to STATE_TASK_CREATED; the next call
            // maps the completed task's outputs from the worker data and completes.
            switch (state) {
            case STATE_NOT_INITIALIZED:
               workResult = createTask(context, activity, taskActivity, formTaskActivity, extTaskActivity);
               break;

            case STATE_TASK_CREATED:
               workResult = processCompletedTaskOutputs(context, activity, taskActivity, formTaskActivity, extTaskActivity);
               break;

            case STATE_LOOP:
               // Reached only when ignoreMIData is set, because doWork otherwise diverts
               // STATE_LOOP to evaluateLoopIterationWorkResult before this method runs.
               workResult = new FlowObjectCompletedWorkResult();
               break;

            default:
               throw new RuntimeException("Unknown TaskActivityWorker state: " + state);
            }
         }
      } else if (activityImplementation instanceof BPDScriptActivity) {
         final BPDScriptActivity scriptImpl =
                     (BPDScriptActivity) activityImplementation;
         // The script, if any, runs in the activity's context under the location label "TWScript";
         // the activity completes in the same call whether or not a script was set.
         if (scriptImpl.getScript() != null)
            context.executeJSScript(scriptImpl.getScript(), "TWScript");
         workResult = new FlowObjectCompletedWorkResult();
      }

      else if (activityImplementation instanceof BPDSubBpdActivity) {
         // Sub-process execution spans two calls: the first builds a creation request and moves to
         // STATE_SUB_BPD_EXECUTED, and the next call completes the activity.
         final BPDSubBpdActivity subBpd = (BPDSubBpdActivity) activityImplementation;

         switch (state) {
         case STATE_NOT_INITIALIZED:
            Reference<POType.BPD> subBpdRef = subBpd.getAttachedProcessId();
            // Stays true when the reference comes from the model or from a name found in the
            // node's versioning context; it becomes false only when the name is resolved in the
            // root versioning context, and the flag travels with the creation request.
            boolean isDiagramRefRelativeToParent = true;

            String dynamicSubBPDErrorLocation =
            Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.dynamicSubProcessExpression",
                                LocaleUtils.getCurrentUserLocale());

            if (subBpd.usesDynamicSubProcessExpression()) {
               // The dynamic expression must yield a String name, or the cast fails. Lookup tries
               // the node's versioning context first and falls back to the root context; a name
               // found in neither raises bpdWithNameNotFound.
               String subBPDName =
               (String) context.evaluateExpression(subBpd.getDynamicSubProcessExpression(), dynamicSubBPDErrorLocation);
               subBpdRef =
               ReferenceHelper.getBPDByName(context.getBPDExecutionTreeNode().getVersioningContext(),
                                            subBPDName);
               if (subBpdRef == null) {
                  subBpdRef =
                  ReferenceHelper.getBPDByName(context.getBPDExecutionTreeNode().getRootVersioningContext(),
                                               subBPDName);
                  if (subBpdRef == null) {
                     throw new TeamWorksException("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.bpdWithNameNotFound",
                                                  new Object[] { subBPDName });
                  } else
                     isDiagramRefRelativeToParent = false;
               }
            }

            // The target diagram is loaded so its default pool's input parameters can decide which
            // mappings are passed on.
            final BPDBusinessProcessDiagram subBPD =
                        BPDBusinessProcessDiagramFactory.getInstance().findByPrimaryKey(context.getBPDExecutionTreeNode().getVersioningContext(),
                                                                                        subBpdRef);

            final BPDProcessParameterMapping[] inputProcessParameterMapping =
                        subBpd.getInputProcessParameterMapping();
            final HashMap<String, Object> assignments = new HashMap<String, Object>();
            final String errorMessageLocation =
            Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.inputParameterMappings",
                                LocaleUtils.getCurrentUserLocale());

            // A mapping is passed when it has a value and its parameter exists in the target pool
            // by id or, for a dynamic sub-process, by name. Each value is evaluated now in the
            // calling activity's context and stored under "tw.local." plus the mapping name, so a
            // mapping named orderId becomes key tw.local.orderId. Mappings that fail the test are
            // skipped.
            if (inputProcessParameterMapping != null) {
               BPDPoolImpl pool = subBPD.getDefaultPool();
               for (int i = 0; i < inputProcessParameterMapping.length; i++) {
                  if (inputProcessParameterMapping[i].getValue() != null
                         && (pool.findInputParameter(inputProcessParameterMapping[i].getParameterId())
                             != null
                             || (subBpd.usesDynamicSubProcessExpression()
                                    && pool.findInputParameter(inputProcessParameterMapping[i].getName())
                                       != null))) {
                     Object value = context.evaluateExpression(inputProcessParameterMapping[i].getValue(),
                                                               errorMessageLocation);
                     assignments.put("tw.local."
                                        + inputProcessParameterMapping[i].getName(),
                                     value);
                  }
               }
            }
            // The request carries the activity's BPMN id, the resolved reference, the relative
            // flag and the evaluated assignments; moving to STATE_SUB_BPD_EXECUTED makes the next
            // call complete the activity instead of requesting the sub-process again.
            workResult = new CreateSubBPDActivityWorkResult(activity.getFlowObject().getBpmnId(), subBpdRef, isDiagramRefRelativeToParent, assignments);
            state = STATE_SUB_BPD_EXECUTED;
            break;

         case STATE_SUB_BPD_EXECUTED:
            workResult = new FlowObjectCompletedWorkResult();
            break;

         default:
            throw new RuntimeException("Unknown SubBPDActivityWorker state: "
                                          + state);
         }
      } else {
         throw new RuntimeException("Unknown implementation type. activityImplementation = "
                                       + activityImplementation);
      }
      return workResult;
   }

   /**
    * Determines what priority to use for the task. This consists of going through the following possibilities (in this order):
    *  1) use the priority from the due date data if it exists 
    *  2) use the priority id setting in the task activity if the priority type says so
    *  3) otherwise evaluate the priority expression to a priority name
    *  4) use normal as the default priority, except if we are running on the repository, in which case we throw an exception
    *  
    * @return the priority id to use
    */
   private ID<POType.Priority> findPriorityId(BPDFlowComponentWorkerContext context, BPDActivity activity, BPDTaskActivity taskActivity) throws TeamWorksException {

      final String METHOD_NAME = "findPriorityId";

      ID<POType.Priority> priorityID = null;

      // Due date data is keyed by the activity's object id, extended by getGuid with the calling
      // sub-process activity's id when the node sits inside a sub-process, e.g. "A1!S1";
      // createDueDateSpecification looks up the same key.
      String activityId =
      this.getGuid(activity.getFlowObject().getBpmnId().getObjectId(),
                   context.getBPDExecutionTreeNode().getParent());

      DueDateData dueDateData =
      context.getBPDExecutionContext().getActivityDueDateData(activityId);

      if (logger.isLoggable(Level.FINE))
         logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME,
                     "findPriorityId() guid=" + activityId + " dueDateData="
                     + dueDateData);

      boolean isUseDateData = false;

      // A priority id of -1 in the due date data means it sets none, so the model's own priority
      // settings are used.
      if (dueDateData != null && dueDateData.getPriorityId() != -1) {
         if (logger.isLoggable(Level.FINE))
            logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME,
                        "findPriorityId() Due date data has priority Id");
         priorityID = ID.get(POType.Priority, new BigDecimal(dueDateData.getPriorityId()));
         isUseDateData = true;
      }

      if (!isUseDateData) {

         // Priority
         final Integer priorityType = taskActivity.getPriorityType();
         // The priority type chooses between a fixed priority id from the model and a script
         // expression, whose result is turned into a name with toString and looked up by that
         // name.
         if (priorityType.equals(BPDTaskActivity.PRIORITY_TYPE_USE_PRIORITY)) {
            priorityID = taskActivity.getPriority();
         } else {
            final String priorityExpressionErrorLocation =
            Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.priorityExpression",
                                LocaleUtils.getCurrentUserLocale());

            String priorityName =
            context.evaluateExpression(taskActivity.getPriorityExpression(),
                                       priorityExpressionErrorLocation).toString();
            Priority priority = PriorityFactory.getInstance().findByName(priorityName);
            if (priority != null) {
               priorityID = priority.getPriorityId();
            } else {
               // When the name matches no priority, a runtime server falls back to the normal
               // priority and logs at SEVERE; on a repository server priorityID stays null and the
               // check below throws TeamWorksException naming the expression and the evaluated
               // name.
               boolean isRepository =
               EnvironmentServicesDelegateFactory.getInstance().newInstance().isRepository();
               if (!isRepository) {
                  priorityID = Priority.PRIORITY_ID_NORMAL;
                  Object[] params =
                  new Object[] { context.getBPDInstanceId(), priorityName };
                  logger.log(Level.SEVERE,
                             "com.alvilin.bpd.component.flowcomponent.activity.worker.not.repository",
                             params);
               }

            }
            
            // no priority could be resolved
            if (priorityID == null) {
               String msg =
               Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.customPriorityWarning",
                                   LocaleUtils.getCurrentUserLocale(),
                                   new Object[] { taskActivity.getPriorityExpression(),
                                                  priorityName });
               throw new TeamWorksException(msg);
            }
         }
      }
      return priorityID;
   }

   /**
    * Builds and creates the task(s) for a task activity, then returns a result that waits for
    * their completion. Recipient resolution and routing come first because routing can turn the
    * address into a single user, and the priority is fixed before the due date. After createTasks
    * returns, the first task may be tied back to a role, tracking records and monitor events are
    * produced, state becomes STATE_TASK_CREATED, system-lane scheduling runs, and form, external
    * or collaboration data is stored against the first task id.
    */
   private WorkResult createTask(BPDFlowComponentWorkerContext context, BPDActivity activity,
                                 BPDTaskActivity taskActivity, BPDInfoPathFormTaskActivity formTaskActivity,
                                 BPDExternalTaskActivity externalTaskActivity) throws
                                                                               TeamWorksException {
      String METHOD_NAME = "createTask";

      // Tasks are created on behalf of the user configured for the engine; its principal name is
      // mapped to a user id here and passed as the sender.
      String userToCreateTheTask =
         TWConfiguration.getInstance().getServer().getBpdEngine().getUserToCreateTask();
      BigDecimal senderUserId =
                              ID.getBigDecimal(UserOrgModule.getInstance().getRealIdFromPrincipalName(userToCreateTheTask));
      // This Address object is kept and may be changed in place by processTaskRouting, then reused
      // for createTasks, tracking and monitor events, so all of them see the routed recipient.
      final Address sendTo = resolveTaskSendToList(context, activity);

      // Task routing:
      // determine if the sendTo address is a group (not user), if so apply round-robin or load-balance
      // and reassign the sendTo address as a user. Need to keep track of the roleName, if any
      // so that we can reassign the user task to a role afterwards
      final String savedRole = processTaskRouting(activity, taskActivity, sendTo);

      // Resolved before the due date specification, which receives the priority id as an argument.
      final ID<POType.Priority> priorityId = findPriorityId(context, activity, taskActivity); 

      final String subject;
      // A non-blank subject is run as embedded script and a null result gives an empty subject; a
      // blank or missing subject falls back to a localized default built from the activity name.
      if (taskActivity.getSubject() != null && taskActivity.getSubject().trim().length() > 0) {
         Object temp = context.evaluateEmbeddedJSScript(taskActivity.getSubject(), 
                                                           Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.subject",
                                                                               LocaleUtils.getCurrentUserLocale()));
         if (temp == null)
            subject = "";
         else
            subject = String.valueOf(temp);
      }
      else
         subject =
         Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.taskActivitySubject",
                             LocaleUtils.getCurrentUserLocale(),
                             new Object[] { activity.getFlowObject().getName() });
      String narrative;
      // The narrative is evaluated as embedded script only when set; otherwise the task is created
      // with a null narrative.
      if (taskActivity.getNarrative() != null) {
         Object temp = context.evaluateEmbeddedJSScript(taskActivity.getNarrative(),
                                                           Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.narrative",
                                                                               LocaleUtils.getCurrentUserLocale()));
         narrative = String.valueOf(temp);
      } else
         narrative = null;

      // Task activities don't pass attachments.
      String[] attachmentFileNames = null;

      // Input parameter values are computed only when a process is attached to the task activity;
      // form and external task data are stored separately after creation.
      Map processParameterValues = null;
      if (taskActivity.getAttachedActivityId() != null) {
         // valid parameters
         processParameterValues = processParameterMappings(context, taskActivity);
      }

      DueDateSpecification dueDateSpecification =
      createDueDateSpecification(context, activity, taskActivity, priorityId);

      boolean forceSend = taskActivity.getForceSend();
      // The lane's system flag is unboxed here and again in executeSystemLaneActivityTask. A "No
      // Task" activity outside a system lane is rejected before any task is created.
      final Boolean isSystemLane = ((BPDLane) activity.getFlowObject().getLane()).getSystemLane();
      boolean neverSaveExecContext = taskActivity.isNoTask();
      // A "No Task" activity is only allowed in a system lane
      if (!isSystemLane && neverSaveExecContext) {
         throw new TeamWorksException("Cannot have a \"No Task\" Activity in a non-system lane");
      }

      VersioningContext rootContext = context.getBPDExecutionContext().getRootVersioningContext();

      // The root versioning context and this node's dependency path from the root anchor every
      // BasedReference passed to createTasks.
      DependencyPath pathFromRoot = context.getBPDExecutionTreeNode().getDependencyPathFromRoot();
      
      Reference<POType.InfoPathForm> attachedFormRef =
         formTaskActivity != null ? formTaskActivity.getAttachedActivityId()
                                  : null;
      Reference<POType.ExternalActivity> attachedExternalActivityRef =
         externalTaskActivity != null ? externalTaskActivity.getAttachedActivityId()
                                      : null;
      
      // At most one attachment is sent as the task's implementation: a form or external activity
      // reference excludes the process reference, which otherwise comes from the task activity's
      // attached id.
      Reference<POType.TWProcess> startProcessRef = null;
      if (attachedFormRef == null && attachedExternalActivityRef == null)
         startProcessRef = taskActivity.getAttachedActivityId();
      
      // figure out the guid  tree
      BPDExecutionTreeNode node = context.getBPDExecutionTreeNode();
      // treeGuid lists the flow object ids of this node and its ancestors, leaf first, each once,
      // joined by "!". A task node X inside a sub-process called by activity Y gives "X!Y"; nodes
      // with no flow object id are skipped, and a repeated id keeps only its first position.
      ArrayList<String> guids = new ArrayList<String>();
      do {
        if (node.getFlowObjectId() != null) {
          String guid = node.getFlowObjectId().getObjectId().toString();
          if (!guids.contains(guid)) {
            // subprocess can call the same subprocess multiple times
            // they all correspond to the same activity, so we exclude any duplicates
            guids.add(guid);
          }
        } 
        node = node.getParent();
      } while (node != null);
      StringBuffer sb = new StringBuffer(); 
      for (int i = 0; i < guids.size(); i++) { 
        String guid = guids.get(i);
        sb.append(guid);
        if (i < guids.size() - 1)
          sb.append("!"); } 
      // createTasks returns the new task ids as strings; that list replaces createdTasks and its
      // first element is the task all later steps of this worker act on. The SOAP header argument
      // is null when modifyOrCreateSoapHeader could not build one.
      String treeGuid = sb.toString();
        
      // Now, finally create the task.
      createdTasks =
         TaskServicesDelegateFactory.getInstance().newInstance().createTasks(rootContext,
                                                                             pathFromRoot,
                                                                             senderUserId,
                                                                             new BPDTokenSnapshot(context.getBPDExecutionTreeNode().getDiagramRefFromRoot(),
                                                                                                  context.getToken()),
                                                                             sendTo.toArray(),
                                                                             priorityId,
                                                                             subject,
                                                                             dueDateSpecification,
                                                                             narrative,
                                                                             BasedReference.get(rootContext,
                                                                                                pathFromRoot,
                                                                                                startProcessRef),
                                                                             processParameterValues,
                                                                             attachmentFileNames,
                                                                             forceSend,
                                                                             neverSaveExecContext,
                                                                             BasedReference.get(rootContext,
                                                                                                pathFromRoot,
                                                                                                attachedFormRef),
                                                                             BasedReference.get(rootContext,
                                                                                                pathFromRoot,
                                                                                                attachedExternalActivityRef),
                                                                             treeGuid,
                                                                             this.modifyOrCreateSoapHeader(context));
      
      // When routing picked a user from a role, the first created task is tied back to that role:
      // the group is fetched or created by name, its id is negated and stored as the task's group
      // id with type TASK_NO_ROLE_TYPE_ID, and the task is saved.
      if (savedRole != null) {
         // assign the user task back to a role
         String taskId = createdTasks.get(0);
         UserGroup userGroup = GroupCore.getOrCreateGroup(savedRole);
         Task task = TaskUtil.getTask(ID.get(POType.Task, new BigDecimal(taskId)));
         task.setGroupId(ID.get(POType.UserGroup, ID.getBigDecimal(userGroup.getGroupId()).negate()));
         task.setGroupIdType(TaskCore.TASK_NO_ROLE_TYPE_ID);
         TaskUtil.saveTask(task);
      }
     
      // Tracking records are queued only when tracking is enabled for the execution context,
      // performance server communication is enabled, and the root diagram's default pool has
      // auto-tracking on; a null auto-tracking flag counts as off.
      if (context.getBPDExecutionTreeNode().findBPDExecutionContext().isTrackingEnabled()) {
          if (TWConfiguration.getInstance().getCommon().getPerformanceServerCommunication().isEnabled()) {
            Boolean autoTrack = context.getBPDExecutionContext().getExecutionTree().getRoot().getDiagram().getDefaultPool().getAutoTrackingEnabled();
            if (autoTrack != null && autoTrack.booleanValue()) {
              TransferQueue tq = new TransferQueue(); 
              Iterator it = createdTasks.iterator();
              while (it.hasNext()) {
                String taskId = (String) it.next();
                TrackedValuesRecord tvr = new TrackedValuesRecord(context.getBPDExecutionContext(), null);  
                
                // The "a" suffix on the task id matches the one trackEventCompletionTask uses, so
                // creation and cancellation records for a task share an id; the start time stays
                // null because the task has only been created.
                tvr.setTaskId(taskId+"a");
                tvr.setCreationTime(new Timestamp(System.currentTimeMillis()));
                tvr.setStartTime(null);
                BPDBusinessProcessDiagramImpl bpd = (BPDBusinessProcessDiagramImpl) activity.getDiagram();
                tvr.setStartingProcessGuid(bpd.getGuid());
                tvr.setStartingProcessContext(bpd.getVersioningContext());
                tvr.setBpdName(bpd.getDisplayName());
                tvr.setActivityName(activity.getFlowObject().getName());
                tvr.setCreatedByProcessItemId(activity.getFlowObject().getBpmnId().getObjectId());
                if (sendTo != null)
                  tvr.setAssignedGroupId(sendTo.toString());
                tvr.setGroupExternalUniqueId(bpd.getGuid());
                tvr.setGroupVersioningContext(context.getBPDExecutionTreeNode().getVersioningContext());
      
                // The point id comes from generateActivityPrePostEuid on this node's flow object;
                // after the node adds its auto-tracked values to the record, it is queued for
                // transfer with a delay argument of 0.
                tvr.setPointExternalUniqueId(BPDTrackingFactory
                                                .generateActivityPrePostEuid(context.getBPDExecutionTreeNode().getFlowObject(), false));
                tvr.setPointVersioningContext(context.getBPDExecutionTreeNode().getVersioningContext());
                
                tvr.setWhen(tvr.getCreationTime());
                ((FlowObjectExecutionTreeNode) context.getBPDExecutionTreeNode())
                   .addAutoTrackedValues(tvr, context, false, false);
                
                tq.queueForTransfer(tvr, 0L);
              }
            }
          }
        } 
      
      // Fires one ACTIVITY_RESOURCE_ASSIGNED event per created task; each event's role record is
      // built from sendTo as it stands after routing.
      if (context.getBPDExecutionContext().isMonitorEventEmissionEnabled()) {
         // monitor event that we assign resource to task
         for (String taskId : createdTasks) {
            MonitorEventRecord eventRecord = 
               generateMonitorEventRecordWithRole(context, activity, sendTo);
            MonitorEventEmitter.fireEvent(MonitorEventType.ACTIVITY_RESOURCE_ASSIGNED, eventRecord);
         }
      }

      if (logger.isLoggable(Level.FINE))
         logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "tasks created: " + createdTasks);

      // State moves on before the system-lane and attachment steps, so the next doWork call treats
      // the task as created and goes to output processing.
      state = STATE_TASK_CREATED;

      // For a system lane the first task is scheduled to run automatically; for other lanes this
      // call does nothing.
      executeSystemLaneActivityTask(context, isSystemLane);

      // The form's data source expression is evaluated now and stored with the token against the
      // first task; processCompletedTaskOutputs later assigns the form's "output" value back
      // through the same data source expression.
      if (formTaskActivity != null) {
         BigDecimal taskId = new BigDecimal(createdTasks.get(0));

         TaskInfoPathFormData formData = new TaskInfoPathFormData();
         formData.setBpdToken(context.getToken());
         ThunderdomeMarker.todo("THU-964");
         formData.setInfoPathFormId(Reference.getTargetId(formTaskActivity.getAttachedActivityId()));
         final String formInputErrorMessageLocation =
         Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.infoPathFormInput",
                             LocaleUtils.getCurrentUserLocale());
         formData.setDataSource(context.evaluateExpression(formTaskActivity.getDataSource(),
                                                           formInputErrorMessageLocation));
         TaskInfoPathFormDataDAO.save(taskId, formData, true);
      }
      // External task data keeps the token, the external activity reference and the input values;
      // processParameterMappings keys these by plain parameter name, without the "local." prefix
      // used for processes.
      if (externalTaskActivity != null) {
         BigDecimal taskId = new BigDecimal(createdTasks.get(0));

         ExternalTaskData taskData = new ExternalTaskData();
         taskData.setBpdToken(context.getToken());
         taskData.setReference(attachedExternalActivityRef);
         taskData.setVariables(processParameterMappings(context, externalTaskActivity));
         ExternalTaskDataDAO.save(taskId, taskData, true);
      }

      // The collaboration task requires the root diagram's integration settings with site
      // integration enabled. A per-instance site is created only while the instance has no site
      // URL, using values evaluated in the root node's script context; then a discussion thread is
      // started for the first task with invitee, forum and thread values evaluated in this
      // activity's context.
      if (taskActivity instanceof BPDSharePoint2007CollaborationTaskActivity) {
         BPDSharePoint2007CollaborationTaskActivity sharePointCollaboration = (BPDSharePoint2007CollaborationTaskActivity)taskActivity;

         BPDBusinessProcessDiagram bpd = BPDBusinessProcessDiagramFactory.getInstance().findByPrimaryKey(context.getBPDExecutionContext().getRootVersioningContext(), context.getBPDExecutionTreeNode().getDiagramRefFromRoot());
         if (bpd.getOfficeIntegration() == null || !bpd.getOfficeIntegration().isSharePointIntegrationEnabled()) {
            throw new TeamWorksException("Root process " + bpd.getName() + " must have SharePoint integration enabled in order to perform this activity.");
         }
         BPDOfficeIntegrationImpl officeIntegration = bpd.getOfficeIntegration();    

         BigDecimal instanceId = context.getToken().getBpdInstanceId().getData();
         BPDInstance instance = BPDInstanceFactory.getInstance().findByPrimaryKey(ID.get(POType.BPDInstance, instanceId));
         if (instance.getSharepointSiteUrl() == null) {
            BPDExecutionTree tree = context.getBPDExecutionContext().getExecutionTree();
            String sharepointURL = (String)tree.getRoot().evaluateEmbeddedJSScript(officeIntegration.getSharePointURL(), "SharePoint URL");
            String parentSiteName = null;
            String parentSiteTemplate = null;
            // Parent site name and template are evaluated only when the parent site is enabled;
            // otherwise null is passed together with the disabled flag.
            if (!officeIntegration.isSharePointParentSiteDisabled()) {
               parentSiteName =  (String)tree.getRoot().evaluateEmbeddedJSScript(officeIntegration.getSharePointParentSiteName(), "SharePoint Parent Site Name");
               parentSiteTemplate = (String)tree.getRoot().evaluateEmbeddedJSScript(officeIntegration.getSharePointParentSiteTemplate(), "SharePoint Parent Site Template");
            }
            String workspaceSiteTemplate = (String)tree.getRoot().evaluateEmbeddedJSScript(officeIntegration.getSharePointWorkspaceSiteTemplate(), "SharePoint Workspace Site Template");
            String workspaceSiteName = (String)tree.getRoot().evaluateEmbeddedJSScript(officeIntegration.getSharePointWorkspaceSiteName(), "SharePoint Workspace Site Name");
            String workspaceSiteDescription = (String)tree.getRoot().evaluateEmbeddedJSScript(officeIntegration.getSharePointWorkspaceSiteDescription(), "SharePoint Workspace Site Description");
            int lcid = officeIntegration.getSharePointLCID();

            OfficeServicesDelegate officeServices = OfficeServicesDelegateFactory.getInstance().newInstance();
            officeServices.createProcessInstanceSharePointSite(officeIntegration.getSharePointUserName(), officeIntegration.getSharePointPassword(), instanceId, sharepointURL,
                                                               officeIntegration.isSharePointParentSiteDisabled(), parentSiteName, parentSiteTemplate, 
                                                               workspaceSiteTemplate, workspaceSiteName, workspaceSiteDescription, lcid);
         }

         BigDecimal taskId = new BigDecimal(createdTasks.get(0));
         String inviteeList =  (String)context.evaluateExpression(sharePointCollaboration.getInviteeList(), "Invitee List");
         String forumName =  (String)context.evaluateEmbeddedJSScript(sharePointCollaboration.getForumName(), "Forum Name");
         String threadTitle =  (String)context.evaluateEmbeddedJSScript(sharePointCollaboration.getThreadTitle(), "Thread Title");
         String threadDescription =  (String)context.evaluateEmbeddedJSScript(sharePointCollaboration.getThreadDescription(), "Thread Description");

         OfficeServicesDelegateFactory.getInstance().newInstance().startSharePointDiscussionThread(officeIntegration.getSharePointUserName(), officeIntegration.getSharePointPassword(), instanceId,taskId, inviteeList, forumName, threadTitle, threadDescription);
      }

      // The notification filter is built from this token, and the node waits until a matching
      // completion notification arrives.
      WorkResult workResult =
            new WaitForNotificationWorkResult(new TaskActivityCompletedNotificationFilter(context.getToken()));

      return workResult;
   }
   
   /**
    * Prepares the SOAP header stored with the task. An existing header on the execution context is
    * cloned with Axiom's cloneOMElement, so the session child added below goes only into the copy;
    * otherwise a new SOAP 1.2 header is made. If Axiom's classes cannot be loaded or initialised,
    * the error goes to Manager.Ffdc and null is returned, so createTasks gets no header. Any other
    * failure while creating the header is rethrown wrapped in RuntimeException.
    */
   private OMElement modifyOrCreateSoapHeader(BPDFlowComponentWorkerContext context) throws TeamWorksException {
      final String METHOD_NAME = "modifyOrCreateSoapHeader";

      // Get existing headers from execution context, if any
      OMElement orig = context.getBPDExecutionContext().getSOAPHeader();
      OMElement header;
      if (orig != null) {
         if (logger.isLoggable(Level.FINE))
            logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME,
                        "modifyOrCreateSoapHeader(...) cloning existing headers from BPDExecutionContext");
         header = orig.cloneOMElement();
      } else {
         try {
            header = OMAbstractFactory.getSOAP12Factory().createSOAPHeader();
         } catch (Throwable t) {
            if (t instanceof NoClassDefFoundError ||
                t instanceof ExceptionInInitializerError) {
               Manager.Ffdc.log(t, this, this.getClass().getName(), "831");
               return null;
            } else {
               throw new RuntimeException(t);
            }
         }
      }

      // Add our own headers
      final SessionContextHelper sessionContextHelper =
                           SessionContextHelper.getSessionContextHelper(context);
      final OMElement sessionHeader =
                           sessionContextHelper.generateSessionContext(header);
      header.addChild(sessionHeader);

      // Wrap the header so it can be serialized
      final SerializableOM serializableOM = new SerializableOM(header);
      return serializableOM;
   }

   /**
    * Same record as generateMonitorEventRecord, with the step model's role set from the given
    * recipient address.
    */
   private MonitorEventRecord generateMonitorEventRecordWithRole(BPDFlowComponentWorkerContext flowComponentWorkerContext,
                                                                 BPDActivity activity,
                                                                 Address sendTo)
         throws TeamWorksException {
      MonitorEventRecord eventRecord = generateMonitorEventRecord(flowComponentWorkerContext, activity);
      MonitorEventRecord.ModelRecord step = MonitorEventHelper.findStepModel(eventRecord);
      step.instance.role = MonitorEventHelper.getRoleRecord(sendTo);
      return eventRecord;
   }

   /**
    * Builds a monitor event record for this activity's node, which must be a
    * FlowObjectExecutionTreeNode. Each record gets a timestamp, a new event id, a sequence id from
    * the node's execution context, the model chain, ancestry and the starting process instance id.
    * Tracking point and tracked fields are added when the default pool has auto-tracking on; KPI
    * data, plus a tracking point if none is set yet, are added unless the node belongs to an old
    * upgraded instance.
    */
   private MonitorEventRecord generateMonitorEventRecord(BPDFlowComponentWorkerContext flowComponentWorkerContext,
                                                         BPDActivity activity)
         throws TeamWorksException {
      MonitorEventRecord eventRecord = new MonitorEventRecord();

      FlowObjectExecutionTreeNode flowObjectExecutionTreeNode = 
            (FlowObjectExecutionTreeNode) flowComponentWorkerContext.getBPDExecutionTreeNode();
      
      eventRecord.timeOfOccurance = GregorianCalendar.getInstance();
      eventRecord.id = MonitorEventHelper.getNextEventId();
      eventRecord.sequenceId = 
         MonitorEventHelper.getNextEventSequenceId(flowObjectExecutionTreeNode.findBPDExecutionContext());
      eventRecord.models.addAll(MonitorEventHelper.getModels(flowObjectExecutionTreeNode));
      eventRecord.ancestors = 
         MonitorEventHelper.getAncestry(flowObjectExecutionTreeNode);
      eventRecord.sessionId = 
         MonitorEventHelper.getStartingProcessInstanceId(flowObjectExecutionTreeNode.findRootNode());
      if (flowObjectExecutionTreeNode.getDiagram().getDefaultPool().getAutoTrackingEnabled()) {
         eventRecord.trackingPoint = 
            MonitorEventHelper.getTrackingPointRecord(flowObjectExecutionTreeNode);
         eventRecord.trackedFields.addAll(MonitorEventHelper.getTrackedFieldRecords(flowComponentWorkerContext));
      }
      // don't capture KPI data for old instances
      if (!flowObjectExecutionTreeNode.isOldUpgradedInstance()) {
         if (eventRecord.trackingPoint == null) {
            eventRecord.trackingPoint = 
               MonitorEventHelper.getTrackingPointRecord(flowObjectExecutionTreeNode);
         }
         eventRecord.kpiData.addAll(MonitorEventHelper.getKPIDataRecords(flowComponentWorkerContext));
      }
      return eventRecord;
   }
   
    /**
     * Schedules automatic execution of the first created task when the lane is a system lane and
     * does nothing otherwise. The task must already have a user id, or TeamWorksException is
     * raised before scheduling; any exception from scheduling is converted with
     * TeamWorksException.asTeamWorksException.
     */
    void executeSystemLaneActivityTask(BPDFlowComponentWorkerContext context, Boolean systemLane) throws
                                                                              TeamWorksException {
       if (systemLane) {
          final BigDecimal taskId = new BigDecimal(createdTasks.get(0));
          final Task task =
             TaskFactory.getInstance().findByPrimaryKey(ID.get(POType.Task, taskId));

          if (task.getUserId() == null) {
             throw new TeamWorksException(Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.cannotScheduleSystemLaneTaskActivityTheUserIdIsNull",
                                                              LocaleUtils.getCurrentUserLocale()));
          }

          try {
             scheduleSystemLaneActivityTaskExecution(context.getBPDInstanceId(),
                                                     taskId,
                                                     ID.getBigDecimal(task.getUserId()));
          } catch (Exception e) {
             throw TeamWorksException.asTeamWorksException(e);
          }
       }
    }

    /**
     * Applies routing only to group addresses. For load-balance or round-robin routing it lists
     * every user under the role's group, asks the task router DAO to pick one, changes sendTo in
     * place to that user and returns the role name; round-robin picks also pass the activity's
     * object id. For a user address, a null address or any other routing setting, sendTo is left
     * as is and null is returned.
     */
    private String processTaskRouting(BPDActivity activity, BPDTaskActivity taskActivity, Address sendTo) throws TeamWorksException {
       final String METHOD_NAME = "processTaskRouting";
 
       String savedRole = null;
 
       // Determine if we have a group, not a single user. Only apply routing if sending to a group.
       if (sendTo != null && sendTo.isToGroup()) {
          String role = sendTo.getName();
          // Resolve the possible list of users for the role before applying routing
          SecurityDelegate security = SecurityDelegateFactory.getInstance().newInstance();
          UserGroup group = security.getGroupByName(role);
          Collection<UserInfo> users = security.listUserDescendantsByGroup(group.getGroupId());
          
          TaskRouterDAO dao = (TaskRouterDAO) Registry.getInstance()
                              .getObject(PsRegistryConstants.DAO_TASK_ROUTER);
          if (BPDTaskActivity.TASK_ROUTING_LOAD_BALANCE.equals(taskActivity.getTaskRouting())) {
             String user = dao.getUserUsingLoadBalance(getUserIds(users));
             sendTo.set(Address.toUser(user));
             savedRole = role;
             if (logger.isLoggable(Level.FINE)) 
                logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME,
                        "Routing (load-balance): Updating role " + role + " to user: " + sendTo);
          } else if (BPDTaskActivity.TASK_ROUTING_ROUND_ROBIN.equals(taskActivity.getTaskRouting())) {
                String user = dao.getUserUsingRoundRobin(getUserIds(users), activity.getFlowObject().getBpmnId().getObjectId());
                sendTo.set(Address.toUser(user));
                savedRole = role;
                if (logger.isLoggable(Level.FINE)) 
                    logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME,
                            "Routing (round-robin): Updating role " + role + " to user: " + sendTo);
          }
       }
       return savedRole;
    }
    
    /**
     * Maps each UserInfo to its user id for the task router DAO; the function's declared
     * TeamWorksException reaches the caller.
     */
    private static Collection<ID<POType.User>> getUserIds(Collection<UserInfo> users)
         throws TeamWorksException
    {
        return CollectionsFactory.transformCollection(users, new UnaryFunction<UserInfo, ID<POType.User>, TeamWorksException>() {

            @Override
            public ID<POType.User> execute(UserInfo user) throws TeamWorksException {
              return user.getUserId();
            }
            
        });
    }
    
   /**
    * Evaluates the task's input parameter mappings into a map. A mapping is used when it has a
    * value and, if a target process or external activity was loaded, that target declares the
    * parameter id. External tasks key values by plain parameter name; other tasks prefix "local.",
    * so a mapping named amount becomes local.amount. No mappings yields an empty map.
    */
   private Map processParameterMappings(BPDFlowComponentWorkerContext context, BPDTaskActivity taskActivity) throws TeamWorksException {
      final String METHOD_NAME = "processParameterMappings";

      final Map processParameterValues = new HashMap();
      final BPDParameterMapping[] inputParameterMappings =
         taskActivity.getInputParameterMapping();
      if (inputParameterMappings != null) {

         TWProcess process = null;
         ExternalActivity ea = null;

         if (taskActivity.getAttachedActivityId() != null) {

            // A target is loaded only for these two implementation classes; for any other class
            // both stay null and no parameter-id filtering is applied.
            if (taskActivity instanceof BPDTaskActivityImpl) {
               process =
                     TWProcessFactory.getInstance().findByPrimaryKey(context.getBPDExecutionTreeNode().getVersioningContext(),
                                                                                 ((BPDTaskActivityImpl) taskActivity).getAttachedActivityId());
            } else if (taskActivity instanceof BPDExternalTaskActivityImpl) {
               ea =
                     ExternalActivityFactory.getInstance().findByPrimaryKey(context.getBPDExecutionTreeNode().getVersioningContext(),
                                                                                               ((BPDExternalTaskActivityImpl) taskActivity).getAttachedActivityId());
            }
         }
         final String errorMessageLocation =
         Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.inputParameterMappings",
                             LocaleUtils.getCurrentUserLocale());

        for (int i = 0; i < inputParameterMappings.length; i++) {
            if ((inputParameterMappings[i].getValue() != null)
                   && (process == null || process.getParameterById(inputParameterMappings[i].getParameterId()) != null)
                   && (ea == null || ea.findInputParameter(inputParameterMappings[i].getParameterId()) != null)) {
               final Object value =
                  context.evaluateExpression(inputParameterMappings[i].getValue(),
                                             errorMessageLocation);
               if (logger.isLoggable(Level.FINE))
                  logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME,
                              "Input Parameter name='"
                               + inputParameterMappings[i].getName()
                               + "' has value = " + value);
               if(taskActivity instanceof BPDExternalTaskActivity)
                  processParameterValues.put(inputParameterMappings[i].getName(),
                                             value);
               else 
                  processParameterValues.put("local." + inputParameterMappings[i].getName(),
                                             value);
            }
         }
      }
      return processParameterValues;
   }
   
    /**
     * Runs on the call after the task completes, using the worker data delivered with that call.
     * Exception data on a non-resumed worker is rethrown as BPDCaughtException before any output
     * is mapped. Outputs come from the form, external or plain mappings; the lane owner is set to
     * the completing user; and the first created task is cleaned or removed as the model asks.
     */
    private WorkResult processCompletedTaskOutputs(final BPDFlowComponentWorkerContext context, BPDActivity activity,
                                                   BPDTaskActivity taskActivity,
                                                   BPDInfoPathFormTaskActivity formTaskActivity,
                                                   BPDExternalTaskActivity externalTaskActivity) throws TeamWorksException {
       final TaskActivityWorkerData taskActivityWorkerData =
          (TaskActivityWorkerData) context.getWorkerData();

       if (taskActivityWorkerData.isExceptionDataPresent() &&
           !taskActivityWorkerData.isResumed()) {
            throw new BPDCaughtException(taskActivityWorkerData.getExceptionData());
       }

       if (formTaskActivity != null) {
          final String formOutputErrorMessageLocation =
          Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.infoPathFormOutput",
                              LocaleUtils.getCurrentUserLocale());
          context.assign(formTaskActivity.getDataSource(),
                                taskActivityWorkerData.getOutputParameters().get("output"),
                                formOutputErrorMessageLocation);
       } else if (externalTaskActivity != null) {
          BPDParameterMapping[] parameterMappings = externalTaskActivity.getOutputParameterMapping();
          processCompletedTaskOutputMappings(context, taskActivityWorkerData, parameterMappings);
       }
       else {
          BPDParameterMapping[] parameterMappings = taskActivity.getOutputParameterMapping();
          processCompletedTaskOutputMappings(context, taskActivityWorkerData, parameterMappings);
       }

       // set the lane owner
       context.getBPDExecutionTreeNode().findNetState().setLaneOwner(activity.getFlowObject().getLane().getBpmnId(),
                                                                           taskActivityWorkerData.getUserId());
      
       // The lane owner just set is what resolveTaskSendToList reads for the current-lane-owner
       // send-to type, so later tasks in this lane can go to the same user.
       BigDecimal taskIdToClean = getCreatedTaskId();
       
       if (taskActivity.isCleanExecutionContext()) {
          ExecutionContextHelper.cleanExecutionContext(taskIdToClean);
       }

       // A "No Task" activity's task is deleted and its id dropped from createdTasks, so
       // cancelWork will not try to close it afterwards.
       if (taskActivity.isNoTask()) {
          TaskUtil.removeTask(taskIdToClean);
          createdTasks.remove(taskIdToClean.toString());
       }

       final WorkResult result = new FlowObjectCompletedWorkResult();
       return result;
    }

   /**
    * Assigns task outputs back to process variables. Each mapping's value is the target
    * expression, and mappings with a null or empty target are skipped; the value assigned is the
    * entry in the worker data's output parameters under the mapping's name.
    */
   private void processCompletedTaskOutputMappings(final BPDFlowComponentWorkerContext context,
                                                   final TaskActivityWorkerData taskActivityWorkerData,
                                                   BPDParameterMapping[] parameterMappings) throws TeamWorksException {
      String METHOD_NAME = "processCompletedTaskOutputMappings";
 
      if (parameterMappings != null) {
         final String errorMessageLocation =
         Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.outputParameterMappings",
                             LocaleUtils.getCurrentUserLocale());
         for (int i = 0; i < parameterMappings.length; i++) {
            String pvalue = parameterMappings[i].getValue();
            if (pvalue != null && pvalue.length() > 0) {
               Object value =
                  taskActivityWorkerData.getOutputParameters().get(parameterMappings[i].getName());
              if (logger.isLoggable(Level.FINE))
                 logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME,
                             "Assigning value to output parameter name = "
                              + parameterMappings[i].getName() + ", value = "
                              + value);

               context.assign(parameterMappings[i].getValue(),
                                     value,
                                     errorMessageLocation);
            }
         }
      }
   }

   /**
    * Parses the first created task id; it requires createTask to have filled createdTasks, and a
    * non-numeric id fails in the BigDecimal constructor.
    */
   private BigDecimal getCreatedTaskId() {
      String taskIdAsString = createdTasks.get(0);
      return new BigDecimal(taskIdAsString);
   }

    // Appends the calling sub-process activity's id when the parent is a sub-process node
    private String getGuid(String guid,
                            BPDExecutionTreeNode parent) {
       // Only one level is added: guid A1 with a parent sub-process node whose own parent has
       // object id S1 gives A1!S1; any other parent, or no flow object id above it, returns A1
       // unchanged.
       String returnGuid = guid;

       if (parent != null && parent instanceof SubBPDExecutionTreeNode) {
           BPDExecutionTreeNode subBpdNode = parent.getParent();
           if (subBpdNode != null && subBpdNode.getFlowObjectId() != null)
              returnGuid =
                     returnGuid + "!" + subBpdNode.getFlowObjectId().getObjectId();
       }

       return returnGuid;
    }

    /**
     * Builds the due date specification for a new task. Due date data held by the execution
     * context for this activity wins: a fixed due date becomes a date-based specification and,
     * outside non-final parallel loop steps, the data is rewritten as a duration; a stored
     * duration becomes a duration specification. Without such data the model's time-based or
     * custom settings are evaluated. Date-based specifications pass 1 as the last argument and
     * duration-based ones pass 2.
     */
    private DueDateSpecification createDueDateSpecification(BPDFlowComponentWorkerContext context,
                                                            BPDActivity activity, BPDTaskActivity taskActivity, ID<POType.Priority> priorityId) throws TeamWorksException {
       String METHOD_NAME = "createDueDateSpecification";

       DueDateSpecification result = null;
       CalendarSpecification calendarSpec =
                        getCalendarSpecification(context, activity, taskActivity);
       TimeSchedule timeScheduleToUse = calendarSpec.getTimeSchedule();
       HolidaySchedule holidayScheduleToUse =
                        calendarSpec.getHolidaySchedule();
       String timezoneToUse = calendarSpec.getTimeZone();
   
       // TODO: Hacking this temporarily
       ThunderdomeMarker.todo("Hacking this temporarily");
       // A use-priority due date type is switched to time-based on the task activity object itself
       // before evaluation, so it is handled by the time-based branch below.
       if (BPDTaskActivity.DUE_DATE_TYPE_USE_PRIORITY.equals(taskActivity.getDueDateType())) {
          try {
             taskActivity.setDueDateType(BPDTaskActivity.DUE_DATE_TYPE_TIME_BASED);
          } catch (BpmnException e) {
             throw new TeamWorksException("", e);
          }
       }

       String activityId =
          this.getGuid(activity.getFlowObject().getBpmnId().getObjectId(),
                       context.getBPDExecutionTreeNode().getParent());
       
       // determine the due date data for this activity
       DueDateData dueDateData = 
          context.getBPDExecutionContext().getActivityDueDateData(activityId);

       if (logger.isLoggable(Level.FINE))
          logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME,
                      "createDueDateSpecification() guid=" + activityId + " dueDateData="
                       + dueDateData);

       boolean isUseDueDateData = false;

       if (dueDateData != null) {

          if (dueDateData.getDueDate() != null) {
             if (logger.isLoggable(Level.FINE))
                logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME,
                            "createDueDateSpecification(): Using due date data duedate");
             // A fixed due date from the data is used as is, with amount 0 and no unit code.
             final int incrementType = 1;
             result =
                     new DueDateSpecification(timeScheduleToUse, timezoneToUse,
                                              holidayScheduleToUse, 0, "",
                                              dueDateData.getDueDate(),
                                              incrementType);
             isUseDueDateData = true;
             // Convert the due date on the due date data into a duration
             boolean isChangeDueDateData = true;
             // For a parallel multi-instance activity (loop type 2, ordering 1), only the last
             // loop step, or a non-loop call, rewrites the shared due date data; other steps leave
             // it for the last one.
             if (activity.getLoopType() != null && 2 == activity.getLoopType().intValue() &&
                 activity.getMIOrdering() != null && 1 == activity.getMIOrdering().intValue() && 
                 this.isLoopStep() && !this.isLastLoopStep()) {
                // don't update dueDateData if it is a parallel loop step that is not the last step
                if (logger.isLoggable(Level.FINE))
                   logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME,
                               "createDueDateSpecification(): Not on last loop of multi-instance/parallel activity. Do not change DueDateData yet");
                isChangeDueDateData = false;
             }
             if (isChangeDueDateData) {
                // Rewrites the data as a duration measured from the previous due date, or from now
                // when none was stored, up to the fixed due date. The amount type selects code "2"
                // for "ald" and "3" otherwise, the same codes the time-based branch uses for days
                // and hours.
                Calendar baseDate = dueDateData.getPreviousDueDate();
                if (baseDate == null) {
                   baseDate = Calendar.getInstance();
                   if (logger.isLoggable(Level.FINE))
                      logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME,
                                  "createDueDateSpecification(): Previous date of DueDateData is null. Using current date");
                }
                CriticalPathUtilities.AmountLeftData alData =
                   CriticalPathUtilities.calculateAmountLeft(timeScheduleToUse,
                                                             timezoneToUse,
                                                             holidayScheduleToUse,
                                                             result.getSpecificDate(),
                                                             baseDate);
                dueDateData.setDueDate(null);
                dueDateData.setPreviousDueDate(null);
                dueDateData.setIncrAmount(alData.amountLeft);
                dueDateData.setIncrType(alData.amountType == "ald" ? "2" :
                                                                        "3");
                if (logger.isLoggable(Level.FINE))
                   logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME,
                               "createDueDateSpecification(): DueDateData is a duedate. Changing to duration dueDateData="
                                + dueDateData);
             }
          } else if (dueDateData.getIncrType() != null) {
             if (logger.isLoggable(Level.FINE))
                logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME,
                            "createDueDateSpecification(): Using due date data duration");
             Calendar cal = null;
             // For duration codes "2" and "1" the specification gets the current time as its
             // calendar; other codes pass null.
             if (dueDateData.getIncrType().equals("2") ||
                    dueDateData.getIncrType().equals("1")) {
                cal = Calendar.getInstance();
             }
             result =
                     new DueDateSpecification(timeScheduleToUse, timezoneToUse,
                                              holidayScheduleToUse,
                                              dueDateData.getIncrAmount(),
                                              dueDateData.getIncrType(), cal,
                                              2);
             isUseDueDateData = true;
          }
       }
       if (!isUseDueDateData) {
          if (BPDTaskActivity.DUE_DATE_TYPE_TIME_BASED.equals(taskActivity.getDueDateType())) {
             final String dueDateTimeErrorLocation =
             Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.dueDateTime",
                                 LocaleUtils.getCurrentUserLocale());
             // The due amount is a script expression converted to int. Minutes and hours map to
             // codes "4" and "3". Days map to "2" with a time of day parsed from an "HH:MM"
             // string: "17:30" gives hour 17 from characters 0-1 and minute 30 from index 3
             // onward, set on today's calendar. Any other resolution throws RuntimeException.
             int dueDateTime =
                context.convertToInt(context.evaluateExpression(taskActivity.getDueDateTime(),
                                                                dueDateTimeErrorLocation),
                                      dueDateTimeErrorLocation);
             String incrementUnits;
             Calendar incrementFixedHourAndMinute = null;
             if (BPDTaskActivity.DUE_DATE_INCR_TYPE_MINUTES.equals(taskActivity.getDueDateTimeResolution()))
                incrementUnits = "4";
             else if (BPDTaskActivity.DUE_DATE_INCR_TYPE_HOURS.equals(taskActivity.getDueDateTimeResolution()))
                incrementUnits = "3";
             else if (BPDTaskActivity.DUE_DATE_INCR_TYPE_DAYS.equals(taskActivity.getDueDateTimeResolution())) {
                incrementUnits = "2";
                incrementFixedHourAndMinute = Calendar.getInstance();
                final int hours =
                   Integer.parseInt(taskActivity.getDueDateTimeTOD().substring(0,
                                                                                  2));
                final int minutes =
                   Integer.parseInt(taskActivity.getDueDateTimeTOD().substring(3));
                incrementFixedHourAndMinute.set(Calendar.HOUR_OF_DAY, hours);
                incrementFixedHourAndMinute.set(Calendar.MINUTE, minutes);
             } else
                throw new RuntimeException("Unknown DueDateIncrementType: " +
                                              taskActivity.getDueDateTimeResolution());
             result =
                     new DueDateSpecification(timeScheduleToUse, timezoneToUse,
                                              holidayScheduleToUse,
                                              dueDateTime, incrementUnits,
                                              incrementFixedHourAndMinute,
                                              2);
          } else if (BPDTaskActivity.DUE_DATE_TYPE_CUSTOM.equals(taskActivity.getDueDateType())) {
             final String customDueDateErrorLocation =
             Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.customDueDateErrorLocation",
                                 LocaleUtils.getCurrentUserLocale());
             // The custom expression must return a java.util.Calendar, which becomes the specific
             // due date; any other type fails in the cast.
             Calendar customDueDate =
                (Calendar) context.evaluateExpression(taskActivity.getDueDateCustom(),
                                                      customDueDateErrorLocation);
             result =
                     new DueDateSpecification(timeScheduleToUse, timezoneToUse,
                                              holidayScheduleToUse, 0, "",
                                              customDueDate,
                                              1);
          } else
             throw new RuntimeException("Unknown DueDateType: " +
                                           taskActivity.getDueDateType());
       }
       return result;
    }

   /**
    * Returns the calendar settings for task activities and null for script, sub-process or missing
    * implementations.
    */
   public CalendarSpecification getCalendarSpecification(BPDFlowComponentWorkerContext context, BPDFlowComponentModel model) throws
                                                                                                                                                               TeamWorksException {
      BPDActivity activity = (BPDActivity) model;

      if (activity.getImplementation() instanceof BPDTaskActivity) {
          BPDTaskActivity taskActivity =
             (BPDTaskActivity) activity.getImplementation();
          return getCalendarSpecification(context, activity, taskActivity);
      }
      else
          return null;
   }
   
   /**
    * Gathers the task's time schedule, holiday schedule and time zone from MultiCalendarUtils into
    * one CalendarSpecification; createDueDateSpecification uses all three.
    */
   private CalendarSpecification getCalendarSpecification(BPDFlowComponentWorkerContext context,
                                                         BPDActivity activity,
                                                         BPDTaskActivity taskActivity) throws
                                                                                       TeamWorksException {
      TimeSchedule timeSchedule =
         MultiCalendarUtils.getTimeScheduleFromBPDTaskActivity(context,
                                                               taskActivity);
      HolidaySchedule holidaySchedule =
        MultiCalendarUtils.getHolidayScheduleFromBPDTaskActivity(context,
                                                                 taskActivity);
      String timeZone =
         MultiCalendarUtils.getTimezoneFromBPDTaskActivity(context,
                                                           taskActivity);
      return new CalendarSpecification(timeSchedule, holidaySchedule, timeZone);
    }

   /**
    * Tells whether this worker can proceed without worker data. While looping it can only if the
    * node has no children or only attached-event children, e.g. a single child activity node gives
    * false while a lone attached-event child gives true. Before initialisation and after a
    * sub-process request it can; after task creation it cannot, since processCompletedTaskOutputs
    * reads the worker data.
    */
   public boolean canContinueWithoutWorkerData(BPDFlowComponentWorkerContext context,
                                               BPDFlowComponentModel model) {

     if (state == STATE_LOOP) {
        // Determine if we have continued loop because of an attached event
        List children = context.getBPDExecutionTreeNode().getChildren();
        if (children != null) {
           boolean onlyAttachedEvents = true;
           Iterator it = children.iterator();
           while (it.hasNext()) {
              BPDExecutionTreeNode child = (BPDExecutionTreeNode) it.next();
              if (!(child instanceof AttachedFlowObjectExecutionTreeNode)) {
                  onlyAttachedEvents = false;
                  break;
              }
           }
           return onlyAttachedEvents;
        }
        else
           return true;
     }
     else
       return state == STATE_NOT_INITIALIZED ||
              state == STATE_SUB_BPD_EXECUTED;
   }

   /**
    * Picks the recipient by the task's send-to type. The current-lane-owner type looks up the
    * owner stored in the net state for this lane, which processCompletedTaskOutputs sets, and
    * returns that user's send-to address; the lane-participant type resolves the lane's attached
    * participant; the routing-policy, custom and ad-hoc types go to their helpers. An unknown type
    * throws RuntimeException.
    */
   private Address resolveTaskSendToList(BPDFlowComponentWorkerContext context,
                                                       BPDActivity model) throws TeamWorksException {
      String METHOD_NAME = "resolveTaskSendToList";
      Address result;
      BPDTaskActivity taskActivity =
         (BPDTaskActivity) model.getImplementation();

      if (BPDTaskActivity.SEND_TO_TYPE_CURRENT_LANE_OWNER.equals(taskActivity.getSendToType())) {
         BigDecimal userId =
            context.getBPDExecutionTreeNode().findNetState().getLaneOwner(model.getFlowObject().getLane().getBpmnId());
            result =
            SecurityDelegateFactory.getInstance().newInstance().getUserInformation(ID.get(POType.User, userId),
                                                                                   null).getSendToAddress();
      } else if (BPDTaskActivity.SEND_TO_TYPE_LANE_PARTICIPANT.equals(taskActivity.getSendToType())) {
         BPDLane lane = (BPDLane) model.getFlowObject().getLane();
         Reference<POType.Participant> participantRef = lane.getAttachedParticipant();

         result = resolveParticipantAddress(context, model, taskActivity, participantRef);
      } else if (BPDTaskActivity.SEND_TO_TYPE_ROUTING_POLICY.equals(taskActivity.getSendToType())) {
         result = resolveSendToRoutingPolicy(context, model, taskActivity);
      } else if (BPDTaskActivity.SEND_TO_TYPE_CUSTOM.equals(taskActivity.getSendToType())) {
         result = resolveSendToCustom(context, model, taskActivity);
      } else if (BPDTaskActivity.SEND_TO_TYPE_AD_HOC_USER_GROUP.equals(taskActivity.getSendToType())) {
          result = resolveSendToAdHocUserGroup(context, model, taskActivity);
      } else
         throw new RuntimeException("Unknown sendToType: " +
                                       taskActivity.getSendToType());

      if (logger.isLoggable(Level.FINE))
         logger.logp(Level.FINE,
                     CLASS_NAME,
                     METHOD_NAME,
                     "END: calculateTaskSendToList(), result = " +
                     Arrays.asList(new Address[] { result }));
      return result;
   }

   /**
    * Resolves the recipient from the routing policy. The first rule whose conditions hold supplies
    * an organization expression; with none, the default is the lane's participant or the policy's
    * default participant. A matching expression becomes a dynamic group, narrowed to one plain
    * participant's address or one role's address when it has a single such constraint with match
    * type 0; otherwise the dynamic group's own address is used.
    */
   private Address resolveSendToRoutingPolicy(BPDFlowComponentWorkerContext context, BPDActivity model,
                                            BPDTaskActivity taskActivity) throws TeamWorksException {
      String METHOD_NAME = "resolveSendToRoutingPolicy";
      Address result = null;

      TaskRoutingPolicyImpl routingPolicy =
         taskActivity.getRoutingPolicy();
      OrganizationExpression orgExpression =
         resolveRoutingPolicyOrganizationExpression(routingPolicy,
                                                    context);

      if (orgExpression == null) {
         Reference<POType.Participant> participantRef;
         if (routingPolicy.getDefaultSendToLaneParticipant()) {
            BPDLane lane = (BPDLane) model.getFlowObject().getLane();
            participantRef = lane.getAttachedParticipant();
         } else
            participantRef = routingPolicy.getDefaultSendToParticipant();

         result = resolveParticipantAddress(context, model, taskActivity, participantRef);
      } else {
         BPDLaneImpl lane =
            ((BPDActivityImpl) model).getFlowObject().getLane();

         DynamicGroup dynamicGroup =
            DynamicGroupHelper.resolveDynamicGroup(context.getBPDExecutionContext().getRootVersioningContext(),
                                                   context.getBPDExecutionTreeNode().getDependencyPathFromRoot(),
                                                   orgExpression, context,
                                                   lane.getAttachedParticipant());
         if (canResolveDynamicGroupToSingleSimpleParticipant(dynamicGroup,
                                                             context)) {
            // Resolve group id -> user
            DynamicGroupConstraint constraint =
               dynamicGroup.getConstraints().get(0);
            Reference<POType.Participant> participantRef =
               POType.Participant.cast(constraint.getLibraryElementRef());
            result =
                    ParticipantGroupsDelegateFactory.getInstance().newInstance().resolveAddress(context.getBPDExecutionContext().getRootVersioningContext(),
                                                                                                Reference.prepend(context.getBPDExecutionTreeNode().getDependencyPathFromRoot(),
                                                                                                                  participantRef));
         } else if (canResolveDynamicGroupToSingleRole(dynamicGroup)) {
             DynamicGroupConstraint constraint =
                    dynamicGroup.getConstraints().get(0);
             result = constraint.getSendToAddress();
         } else {
            // use the dynamic group
            BigDecimal groupId = dynamicGroup.getDynamicGroupId();
            if (logger.isLoggable(Level.FINE))
               logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME,
                           "resolved dynamic group id = " + groupId);
            result = dynamicGroup.getSendToAddress();
         }
      }

      return result;
   }

    /**
     * The custom send-to text is a script expression that must be non-empty and evaluate to a
     * String, which is parsed into an Address. A participant-group address is resolved by name
     * through resolveParticipantAddress, so organization-expression participants become dynamic
     * groups; other addresses are returned as parsed.
     */
    private Address resolveSendToCustom(BPDFlowComponentWorkerContext context,
                                        BPDActivity activity,
                                        BPDTaskActivity taskActivity) throws
                                                                      TeamWorksException {
        if (taskActivity.getSendTo() == null ||
           taskActivity.getSendTo().length() == 0)
          throw new TeamWorksException(Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.sendToIsEmpty",
                                                           LocaleUtils.getCurrentUserLocale()));
       String errorMessage =
          Messages.getMessage(LocaleUtils.getCurrentUserLocale(),
                              "bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.sendTo",
                              taskActivity.getSendTo());
       final Object temp =
          context.evaluateExpression(taskActivity.getSendTo(), errorMessage);

        if (!(temp instanceof String))
            throw new TeamWorksException(Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.sendTo",
                                                             LocaleUtils.getCurrentUserLocale(),
                                                             new Object[] {
                                                                          temp,
                                                                          taskActivity.getSendTo() }));

        Address address = new Address((String) temp);

        if (address.isToParticipantGroup())
            address =
                    resolveParticipantAddress(context, activity, taskActivity, address.getName());

        return address;
    }

    /**
     * Builds a recipient from a variable binding. The binding is turned into a script, evaluated,
     * and the value handed to TaskAddressHelper with callbacks that resolve participant names like
     * other send-to types, make an ad-hoc group described by activity and process name, and turn
     * errors into TeamWorksRuntimeException. An empty binding, a null value or an unresolvable
     * value each raise TeamWorksException.
     */
    private Address resolveSendToAdHocUserGroup(final BPDFlowComponentWorkerContext context,
                                                final BPDActivity activity,
                                                final BPDTaskActivity taskActivity) throws
                                                                                    TeamWorksException {
        String METHOD_NAME = "resolveSendToAdHocUserGroup";
        String activityName =
           context.getBPDExecutionTreeNode().getFlowObject().getName();
        String processName =
           context.getBPDExecutionContext().getInstanceName();
        if (logger.isLoggable(Level.FINE))
            logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME,
                        "resolveSendToAdHocUserGroup(): variable binding = " +
                        taskActivity.getSendToAdHocUserGroupVariableBinding());

        if (taskActivity.getSendToAdHocUserGroupVariableBinding() == null ||
           taskActivity.getSendToAdHocUserGroupVariableBinding().length() == 0)
            throw new TeamWorksException(Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.sendToAdHocUserGroup.notSpecified",
                                                             LocaleUtils.getCurrentUserLocale()));

        Object value = null;
        final String errorMessage =
           Messages.getMessage(LocaleUtils.getCurrentUserLocale(),
                               "bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.sendToAdhHocUserGroup.cantEvaluate",
                               taskActivity.getSendToAdHocUserGroupVariableBinding());

        // Scriptify failures are rethrown with the localized cannot-evaluate message and the
        // original exception as cause.
        String script = null;
        try {
            VariableBindingScriptifier varBindingScriptifier =
                        new VariableBindingScriptifier();
            script =
                    varBindingScriptifier.scriptify(taskActivity.getSendToAdHocUserGroupVariableBinding());
        } catch (TeamWorksException ex) {
            throw new TeamWorksException(errorMessage, ex);
        }

        value = context.evaluateExpression(script, errorMessage);

        if (value == null)
            throw new TeamWorksException(Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.expression.notInitialized",
                                                             LocaleUtils.getCurrentUserLocale(),
                                                             new Object[] {
                                                                           script }));

        Address address =
            TaskAddressHelper.resolveAddress(value, new TaskAddressHelper.AddressResolutionContext() {
                    @Override
                    public Address resolveParticipantAddress(String participantGroupName) throws TeamWorksException {
                        return BPDActivityWorker.this.resolveParticipantAddress(context,
                                                                                activity,
                                                                                taskActivity,
                                                                                participantGroupName);
                    }

                    @Override
                    public UserGroup createTemporaryUserGroupObject() {
                        // Don't persist, just return.
                        UserGroup group = new UserGroup();
                        group.setName("Ad-Hoc Group");
                        group.setDescription("Automatically created for \"" +
                                             activityName + "\" activity in \"" +
                                             processName + "\" process");
                        return group;
                    }

                    // Errors reported by TaskAddressHelper leave resolveAddress as an unchecked
                    // exception rather than reaching the null check below.
                    @Override
                    public void handleError(String message) {
                        throw new TeamWorksRuntimeException(message);
                    }
                });

        if (address == null)
            throw new TeamWorksException(Messages.getMessage("bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.sendToAdHocUserGroup.invalidListValue",
                                                             LocaleUtils.getCurrentUserLocale(),
                                                             new Object[] {
                                                                           taskActivity.getSendToAdHocUserGroupVariableBinding(),
                                                                           value }));

        return address;
    }

    /**
     * Looks the participant up by name in the node's current versioning context, then resolves it
     * like a reference.
     */
    private Address resolveParticipantAddress(BPDFlowComponentWorkerContext context,
                                              BPDActivity activity,
                                              BPDTaskActivity taskActivity,
                                              String participantGroupName) throws
                                                                           TeamWorksException {
        final VersioningContext versioningContext =
           context.getBPDExecutionTreeNode().getCurrentVersioningContext();
        final Reference<POType.Participant> participantRef =
           ReferenceHelper.getParticipantByName(versioningContext,
                                                participantGroupName);
        return resolveParticipantAddress(context, activity, taskActivity, participantRef);
    }

   /**
    * Loads the participant from the current versioning context. A participant defined by an
    * organization expression resolves to a dynamic group and its send-to address; otherwise the
    * reference, prefixed with this node's dependency path from the root, is resolved by the
    * participant groups delegate in the root versioning context.
    */
   private Address resolveParticipantAddress(BPDFlowComponentWorkerContext context,
                                             BPDActivity activity,
                                             BPDTaskActivity taskActivity,
                                             Reference<POType.Participant> participantRef) throws
                                                                                           TeamWorksException {
      Participant participant =
         ParticipantFactory.getInstance().findByPrimaryKey(context.getBPDExecutionTreeNode().getCurrentVersioningContext(),
                                                                         participantRef);

      final DynamicGroup dgroup =
         resolveParticipantIfNecessary(context, participantRef, participant, null, (BPDActivityImpl) activity);

      if (dgroup == null) {
         return ParticipantGroupsDelegateFactory.getInstance().newInstance().resolveAddress(context.getBPDExecutionContext().getRootVersioningContext(),
                                                                                            Reference.prepend(context.getBPDExecutionTreeNode().getDependencyPathFromRoot(),
                                                                                                              participantRef));
      } else
         return dgroup.getSendToAddress();
   }

   /**
    * Returns a dynamic group only for a participant defined by an organization expression,
    * resolved against the lane's attached participant; a null or plain participant gives null,
    * which sends the caller to direct address resolution.
    */
   private DynamicGroup resolveParticipantIfNecessary(BPDFlowComponentWorkerContext context,
                                                      Reference<POType.Participant> pRef,
                                                      Participant p,
                                                      TaskRoutingPolicyImpl routingPolicy,
                                                      BPDActivityImpl activity)
           throws TeamWorksException {
      if (p != null && p.isDefinedAsOrganizationExpression()) {
         final BPDLaneImpl lane =
            activity.getFlowObject().getLane();

         final DynamicGroup dynamicGroup =
            DynamicGroupHelper.resolveDynamicGroup(context.getBPDExecutionContext().getRootVersioningContext(),
                                                   Reference.prepend(context.getBPDExecutionTreeNode().getDependencyPathFromRoot(),
                                                                     pRef).getDependencyPath(),
                                                   p.getOrganizationExpression(),
                                                   context,
                                                   lane.getAttachedParticipant());
         return dynamicGroup;
      } else
         return null;
   }
   
   /**
    * True only for exactly one constraint of type 0 (participant) with match type 0 whose
    * participant, loaded from the node's versioning context, is not itself an organization
    * expression.
    */
   private boolean canResolveDynamicGroupToSingleSimpleParticipant(DynamicGroup dynamicGroup,
                                                                   BPDFlowComponentWorkerContext context) throws
                                                                                                          TeamWorksException {
      if (dynamicGroup.getConstraints() == null ||
          dynamicGroup.getConstraints().size() != 1) {
          return false;
      } else {
          DynamicGroupConstraint constraint =
             dynamicGroup.getConstraints().get(0);
          // constraint type 0: participant
          if (constraint.getConstraintType() != 0)
              return false;
          final Reference<POType.Participant> participantRef =
              POType.Participant.cast(constraint.getLibraryElementRef());
          final Participant participant =
             ParticipantFactory.getInstance().findByPrimaryKey(context.getBPDExecutionTreeNode().getVersioningContext(),
                                                                             participantRef);


          if (participant.isDefinedAsOrganizationExpression())
              return false;
          else
              return constraint.getMatchType() == 0;
      }
   }

   /**
    * True only for exactly one constraint of type 2 (role) with match type 0; the role's address
    * then comes straight from the constraint.
    */
   private boolean canResolveDynamicGroupToSingleRole(DynamicGroup dynamicGroup) {
      if (dynamicGroup.getConstraints() == null ||
          dynamicGroup.getConstraints().size() != 1) {
          return false;
      } else {
          DynamicGroupConstraint constraint =
             dynamicGroup.getConstraints().get(0);
          // constraint type 2: role
          if (constraint.getConstraintType() != 2)
              return false;
          return constraint.getMatchType() == 0;
      }
   }

   /**
    * Rules are tried in stored order and the first satisfied rule wins; no rules, or no match,
    * returns null, which selects the policy's default recipient.
    */
   private OrganizationExpression resolveRoutingPolicyOrganizationExpression(TaskRoutingPolicyImpl routingPolicy, BPDFlowComponentWorkerContext context)
                                                                                           throws TeamWorksException {
      if (routingPolicy.getRules() != null) {
         Iterator iterator = routingPolicy.getRules().iterator();
         while (iterator.hasNext()) {
            TaskRoutingPolicyRuleImpl rule =
               (TaskRoutingPolicyRuleImpl) iterator.next();
            if (isRuleSatisfied(rule, routingPolicy, context))
               return rule.getSendToOrganizationExpression();
         }
      }

      return null;
   }

   /**
    * Each policy variable i is an expression paired with the rule's value i. Blank values are
    * skipped, so they match anything. A value starting with <, > or != is appended as is,
    * otherwise == is inserted: variable tw.local.amount with value > 100 gives tw.local.amount>
    * 100, and with value 5 gives tw.local.amount==5. A non-Boolean or false result fails the rule;
    * no variables, or only blank values, satisfies it.
    */
   private boolean isRuleSatisfied(final TaskRoutingPolicyRuleImpl rule,
                                   final TaskRoutingPolicyImpl routingPolicy,
                                   final BPDFlowComponentWorkerContext context) throws TeamWorksException {
      if (routingPolicy.getVariables() != null) {
         String[] variables = routingPolicy.getVariables();
         for (int i = 0; i < variables.length; i++) {
            String expr = variables[i];
            String value = rule.getValuesToMatch(i);
            if (value == null || value.trim().length() == 0) {
               continue;
            }
            
            value = value.trim();
            if (value.startsWith("<") || value.startsWith(">") ||
                value.startsWith("!=")) {
               expr += value;
            } else {
               expr += "==" + value;
            }
            final String errorMessage =
               Messages.getMessage(LocaleUtils.getCurrentUserLocale(),
                                   "bpd.component.flowcomponent.activity.worker.BPDActivityWorker.jsLocation.sendTo",
                                   expr);
            Object temp =
               context.evaluateExpression(expr, errorMessage);
            if (!(temp instanceof Boolean)) {
               return false;
            }
            boolean eval = ((Boolean) temp).booleanValue();
            if (!eval) {
               return false;
            }
         }
      }
      return true;
   }
   
   /**
    * Pre- and post-assignments run for activities without a loop or for a worker with ignoreMIData
    * set; a looping worker without the flag skips them.
    */
   public boolean canExecutePreAndPostAssignments(BPDFlowComponentWorkerContext context, BPDFlowComponentModel model)
           throws TeamWorksException {
      BPDActivity activity = (BPDActivity) model;

      return activity.getLoopType() == null||
                 0 == activity.getLoopType().intValue() ||
                 ignoreMIData;
   }

   /**
    * Attached events are allowed for non-looping activities and for looping workers without
    * ignoreMIData, so with a loop set exactly one of this and canExecutePreAndPostAssignments
    * returns true.
    */
   public boolean canExecuteAttachedEvents(BPDFlowComponentWorkerContext context, BPDFlowComponentModel model)
           throws TeamWorksException {
      BPDActivity activity = (BPDActivity) model;

      return activity.getLoopType() == null ||
             0 == activity.getLoopType().intValue() ||
             !ignoreMIData;
   }

   public boolean shouldIgnoreMIData() {
      return ignoreMIData;
   }

   public void setIgnoreMIData(boolean ignoreMIData) {
      this.ignoreMIData = ignoreMIData;
   }

   /**
    * loopStep and lastLoopStep are read only by createDueDateSpecification, which leaves due date
    * data unchanged for parallel loop steps other than the last.
    */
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

    /**
     * Closes every task recorded in createdTasks. For each task still open, an ACTIVITY_TERMINATED
     * monitor event may be fired and, when tracking is on and the token is not orphaned, a
     * cancellation tracking record is queued. Every task in the list, open or not, is then passed
     * to changeTaskStatus with STATUS_CLOSED under the configured closing user and saved. A worker
     * that never created tasks does nothing.
     */
    public void cancelWork(BPDFlowComponentWorkerContext context, BPDFlowComponentModel model) throws
                                                                                              TeamWorksException {

      String METHOD_NAME = "cancelWork";
      if (logger.isLoggable(Level.FINE))
           logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME,
                       "BEGIN: cancelWork(), flowObject: " +
                       model.getFlowObject().getName());

      FlowObjectExecutionTreeNode  flowObjectExecutionTreeNode = (FlowObjectExecutionTreeNode) context.getBPDExecutionTreeNode();

      if (createdTasks != null) {
         Iterator iter = createdTasks.iterator();

         while (iter.hasNext()) { 
            BigDecimal taskId = new BigDecimal((String) iter.next());

            String userToCloseTheTask =
               TWConfiguration.getInstance().getServer().getBpdEngine().getUserToCloseTask();
            BigDecimal userIdToCloseTheTask =
               ID.getBigDecimal(UserOrgModule.getInstance().getRealIdFromPrincipalName(userToCloseTheTask));
            
            final Task taskToAction = TaskUtil.getTask(ID.get(POType.Task, taskId));
            
            // Emit the terminated event as long as the task to terminate isn't already closed
            if (!taskToAction.getStatus().equals(Task.STATUS_CLOSED) &&
                context.getBPDExecutionContext().isMonitorEventEmissionEnabled()) {
               MonitorEventRecord eventRecord = generateMonitorEventRecord(context, (BPDActivity) model);

               // The event's role is the closing user's when that user id and its user info can be
               // found; otherwise no role is set on the step here.
               if (userIdToCloseTheTask != null) {
                  UserInfo userInfo = UserCore.getUserInfoObject(userIdToCloseTheTask);
                  if (userInfo != null) {
                     MonitorEventRecord.ModelRecord step = MonitorEventHelper.findStepModel(eventRecord);
                     step.instance.role = MonitorEventHelper.getRoleRecord(userInfo);
                  }
               }
               
               MonitorEventEmitter.fireEvent(MonitorEventType.ACTIVITY_TERMINATED, eventRecord);
            }
          
             
            // Tracking of the cancellation is skipped when this node or an ancestor below the root
            // has lost its flow object.
            if (!taskToAction.getStatus().equals(Task.STATUS_CLOSED) && !hasOrphanedToken(flowObjectExecutionTreeNode)) {

               if (flowObjectExecutionTreeNode.findBPDExecutionContext().isTrackingEnabled()) {
                  if (TWConfiguration.getInstance().getCommon().getPerformanceServerCommunication().isEnabled()) {
                        trackEventCompletionTask(flowObjectExecutionTreeNode, flowObjectExecutionTreeNode.findBPDExecutionContext(), 
                                                 flowObjectExecutionTreeNode.getFlowObject(), 
                                                 context, taskId.toString());
                  } 
               }
            }
            // cancel the task
            TaskCore.changeTaskStatus(Task.STATUS_CLOSED, taskToAction, userIdToCloseTheTask);

            TaskUtil.saveTask(taskToAction);

            if (logger.isLoggable(Level.FINE))
               logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME,
                           "Task " + taskId + " closed.");
          }
        }
    }

    // True if the node or any ancestor below the root no longer has a flow object
    private boolean hasOrphanedToken(BPDExecutionTreeNode node) {
       // The node itself is checked first, then ancestors up to but not including the root node: a
       // node with a flow object whose parent has none gives true, and flow objects all the way to
       // the root give false.
       if (node.getFlowObjectQuietly() == null) {
          return true;
       } else {
          BPDExecutionTreeNode parent = node.getParent();
          while (!(parent == null || (parent instanceof RootBPDExecutionTreeNode))) {
             if (parent.getFlowObjectQuietly() == null) {
                return true;
             } else {
                parent = parent.getParent();
             }
          }
          return false;
       }

    }


    /**
     * Returns the field itself, so callers see later changes to the list, and null before any task
     * was created.
     */
    public List<String> getCreatedTaskIds() {
       return createdTasks;
    }

    /**
     * Schedules ExecuteSystemLaneActivityTask to run now, once, with the task id and user id as
     * arguments. The keywords tie the scheduled entry to a freshly generated guid and to the
     * process instance id; blackout calendar, blackout behaviour and queue id are fixed values,
     * and inClosingTransaction is false.
     */
    private void scheduleSystemLaneActivityTaskExecution(final BPDInstanceId bpdInstanceId,
                                                  final BigDecimal taskId,
                                                  final BigDecimal userId) throws Exception {
       final String METHOD_NAME = "scheduleSystemLaneActivityTaskExecution";
       final String guid = GUID.generateGUID(); // WLE global id for scheduler task
       
       final ScheduledTask task = new ScheduledTask();
       task.setScheduledTime(new Date()); // -> now
       task.setRepeatString(null);
       task.setExecClassName(ExecuteSystemLaneActivityTask.class.getName());

       task.setArguments(new ExecuteSystemLaneActivityTask.Arguments(taskId, userId).toString());
       task.setDescription("SystemLane activity " + taskId);
       task.setBlackoutCalendarId(1);
       task.setBlackoutBehavior(BlackoutBehavior.EXECUTE_ONE_AFTER_BLACKOUT);
       task.setQueueId(-101);
       task.setInClosingTransaction(false);
       final List<String> keywords = new LinkedList<String>();
       keywords.add(BPDSchedulerHelper.getGuidKeyword(guid));
       keywords.add(BPDSchedulerHelper.getBpdInstanceKeyword(bpdInstanceId.getData()));
       task.setKeywords(keywords);

       BPDSchedulerHelper.scheduleTask(task, true);
       if (logger.isLoggable(Level.FINE))
          logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME,
                      "SystemLane Activity task is scheduled. guid = " + guid);
    }

    /**
     * Queues one tracking record marking a task as cancelled. It returns early unless tracking and
     * performance server communication are both on, and does nothing when createdTasks is empty.
     * The record uses the cancelled task id plus the "a" suffix, equal start and end times, the
     * diagram's display name, guid and versioning context, and a skip point id generated for the
     * activity.
     */
    private void trackEventCompletionTask(final FlowObjectExecutionTreeNode  flowObjectExecutionTreeNode, 
                                          final BPDExecutionContext execContext, 
                                          final BPDFlowObject activity, 
                                          final BPDFlowComponentWorkerContext workerContext,
                                          final String cancelledTaskId) 
           throws TeamWorksException {


        if (!execContext.isTrackingEnabled() || 
            !TWConfiguration.getInstance().getCommon().getPerformanceServerCommunication().isEnabled()) {
            return;
        }
        
        if ((null != createdTasks) && (!createdTasks.isEmpty())) {
           String taskId = null; 
     
           // remember the time because start and end time should be equal for Cancel Activity work
           Timestamp start_end_time = new Timestamp(System.currentTimeMillis());
     
           BPDBusinessProcessDiagram bpd = flowObjectExecutionTreeNode.getDiagram();
        
           TrackedValuesRecord trackedValuesRecord = new TrackedValuesRecord(execContext, null);
           
           taskId = cancelledTaskId;
           
           taskId += "a";
           
           trackedValuesRecord.setTaskId(taskId);
           trackedValuesRecord
               .setStartTime(start_end_time);
           trackedValuesRecord.setEndTime(start_end_time);
           
           trackedValuesRecord.setBpdName(bpd.getDisplayName());
           trackedValuesRecord.setStartingProcessGuid(((BPDBusinessProcessDiagramImpl)bpd).getGuid());
           trackedValuesRecord.setStartingProcessContext(bpd.getVersioningContext());
     
           trackedValuesRecord.setActivityName(flowObjectExecutionTreeNode.getFlowObjectName());
     
           trackedValuesRecord.setBpdName(bpd.getDisplayName());
           trackedValuesRecord.setStartingProcessGuid(((BPDBusinessProcessDiagramImpl)bpd).getGuid());
           trackedValuesRecord.setStartingProcessContext(bpd.getVersioningContext());
     
           trackedValuesRecord.setGroupExternalUniqueId(((BPDBusinessProcessDiagramImpl)bpd).getGuid());
           trackedValuesRecord.setGroupVersioningContext(workerContext
                                                            .getBPDExecutionTreeNode()
                                                            .getVersioningContext());
     
           trackedValuesRecord
                                 .setPointExternalUniqueId(BPDTrackingFactory
                                                              .generateActivitySkipEuid(activity));
           trackedValuesRecord.setPointVersioningContext(workerContext
                                                            .getBPDExecutionTreeNode()
                                                            .getVersioningContext());
     
           // The when time comes from the execution context's current timestamp, not from
           // start_end_time taken above.
           trackedValuesRecord.setWhen(execContext.getCurrentTimestamp());
                                         
                                         
           TransferQueue tq = new TransferQueue();
           tq.queueForTransfer(trackedValuesRecord, 0L);
        }
     }
 }
