/*
 * Runs one flow object of a process diagram through a worker that the constructor picks from the
 * object's component type, and wraps each run with assignments, tracking and monitor events.
 * doWork is the main path. It may skip a conditional activity, attaches boundary events once, and
 * on the first run does one-time setup: the create time, the execution count, pre-assignments, pre
 * tracking and the pre monitor event. It then calls the worker, runs the attached event children
 * on the first pass, and on completion runs post-assignments, post tracking with metric evaluation
 * and the post monitor event, then detaches the events. The non-transient flags
 * jobDoWorkInitializationDone and attachedEventsAttached keep the one-time steps from repeating
 * across doWork calls. A null createTime turns off metric and KPI work. Exceptions other than
 * concurrency failures are offered to the attached event children, and a no-op result is returned
 * if one of them takes the exception.
 */
package com.alvilin.bpd.runtime.engine;

import com.lombardi.annotation.serialization.DefaultValueSafe;
import com.lombardi.annotation.serialization.Persisted;
import com.alvilin.bpd.component.flowcomponent.activity.model.BPDActivity;
import com.alvilin.bpd.component.flowcomponent.activity.model.BPDActivityImpl;
import com.alvilin.bpd.component.flowcomponent.activity.model.taskactivity.BPDTaskActivity;
import com.alvilin.bpd.component.flowcomponent.activity.model.taskactivity.BPDTaskActivityImpl;
import com.alvilin.bpd.component.flowcomponent.activity.worker.BPDActivityWorker;
import com.alvilin.bpd.component.flowcomponent.activity.worker.notification.TaskActivityWorkerData;
import com.alvilin.bpd.component.flowcomponent.common.model.BPDFlowComponentModel;
import com.alvilin.bpd.component.flowcomponent.common.worker.BPDFlowComponentWorker;
import com.alvilin.bpd.component.flowcomponent.common.worker.BPDFlowComponentWorkerContext;
import com.alvilin.bpd.component.flowcomponent.common.worker.BPDFlowComponentWorkerData;
import com.alvilin.bpd.component.flowcomponent.common.worker.BPDFlowComponentWorkerFactory;
import com.alvilin.bpd.component.flowcomponent.event.model.BPDEvent;
import com.alvilin.bpd.component.flowcomponent.event.model.BPDEventAction;
import com.alvilin.bpd.component.flowcomponent.gateway.model.BPDGateway;
import com.alvilin.bpd.model.bpmn.BpmnObjectId;
import com.alvilin.bpd.model.impl.BPDBusinessProcessDiagramImpl;
import com.alvilin.bpd.model.impl.BPDTrackingFactory;
import com.alvilin.bpd.model.runtime.BPDAssignment;
import com.alvilin.bpd.model.runtime.BPDBusinessProcessDiagram;
import com.alvilin.bpd.model.runtime.BPDFlowObject;
import com.alvilin.bpd.model.runtime.BPDTrackedField;
import com.alvilin.bpd.runtime.engine.util.BPDEngineUtils;
import com.alvilin.bpd.runtime.engine.workresult.FlowObjectCompletedWorkResult;
import com.alvilin.bpd.runtime.engine.workresult.NoOperationWorkResult;
import com.alvilin.client.LocaleUtils;
import com.alvilin.client.persistence.Metric;
import com.alvilin.client.persistence.SLA;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;
import com.alvilin.client.persistence.common.VersionedPOWrapper;
import com.alvilin.component.trackingpoint.worker.TrackedValuesRecord;
import com.alvilin.core.TeamWorksException;
import com.alvilin.core.TeamWorksRuntimeException;
import com.alvilin.core.XMLUtilities;
import com.alvilin.core.config.TWConfiguration;
import com.alvilin.core.metric.MetricRuntime;
import com.alvilin.core.script.JavaScriptContext;
import com.alvilin.core.script.js.objects.TWDateSCR;
import com.alvilin.core.sla.SLATrackingGroupHelper;
import com.alvilin.core.util.DateFormatRegistry;
import com.alvilin.data.metric.MultipleMetricSettings;
import com.alvilin.data.sla.SLATargetReference;
import com.alvilin.logger.WLELoggerConstants;
import com.alvilin.server.calendar.MultiCalendarUtils;
import com.alvilin.server.core.Messages;
import com.alvilin.server.monitor.MonitorEventEmitter;
import com.alvilin.server.monitor.MonitorEventHelper;
import com.alvilin.server.monitor.MonitorEventPoint;
import com.alvilin.server.monitor.MonitorEventRecord;
import com.alvilin.server.monitor.MonitorEventType;
import com.alvilin.server.queue.TransferQueue;
import com.alvilin.server.taskservices.CalendarSpecification;
import com.alvilin.utility.WLELoggerUtils;
import com.alvilin.utility.spring.ProgrammaticTransactionSupport;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.Element;

/**
 * Execution node representing a BPDFlowObject.
 */
@Persisted
public class FlowObjectExecutionTreeNode extends BPDExecutionTreeNode {
    /**
     * The logger is bound to the "WLEPIIMessages" resource bundle, so the SEVERE and WARNING calls
     * that pass keys such as "BPD_DELIVEREXCEPTION" are looked up in that bundle when they are
     * formatted.
     */
    private static Logger logger = Logger.getLogger(WLELoggerConstants.WLE_LOGGER, "WLEPIIMessages");

    /**
     * Used as the source-class argument of every logp call in this class.
     */
    private static final String CLASS_NAME = FlowObjectExecutionTreeNode.class.getName();

    private static final long serialVersionUID = -3067587026118750838L;

    /**
     * Created once in the constructor and reused for every doWork, cancel and capability question
     * on this node. Checks of "instanceof BPDActivityWorker" on it decide auto-tracking, the
     * calendar specification and the SLA target.
     */
    private BPDFlowComponentWorker worker;

    /**
     * Set to true after doWork is executed for the first time.
     */
    private boolean jobDoWorkInitializationDone;

    /**
     * Set to true after attaching the events.
     */
    private boolean attachedEventsAttached;

    /**
     * Null until the first non-skipped doWork sets it from the execution context clock. While it
     * is null, isOldUpgradedInstance is true, which keeps KPI data out of monitor records and
     * metric evaluation out of post tracking. The duration math subtracts this value, so it must
     * be set before those steps run.
     */
    @DefaultValueSafe
    private Timestamp createTime;

    /**
     * Transient; computed lazily in getSLATargetReference().
     */
    private transient SLATargetReference slaTargetReference;

    /**
     * @param parent the parent node
     * @param flowObjectId the BPD object the job executes
     * @throws TeamWorksException
     */
    public FlowObjectExecutionTreeNode(BPDExecutionTreeNode parent,
            BpmnObjectId flowObjectId, BPDToken token) throws TeamWorksException {
        super(parent, flowObjectId, token);

        final String METHOD_NAME = "FlowObjectExecutionTreeNode";

        // The flow object is resolved after super has stored the flow object id, and its component
        // decides which worker this node drives.
        BPDFlowObject flowObject = getFlowObject();
        if (logger.isLoggable(Level.FINE))
        {
            logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "flowObject = " + flowObject);
            logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "flowObject.getComponent() = " + flowObject.getComponent());
        }
        String componentType = flowObject.getComponent().getComponentType();

        // The component type string selects the worker factory. For example, a node whose
        // component reports "Activity" gets that factory's worker, and every later call on this
        // node goes to the same instance.
        worker = BPDFlowComponentWorkerFactory.getInstance(componentType).createWorker();
    }

    /*
     * Creates a date format with the format "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" in the UTC timezone 
     */
    private DateFormat getDateFormat() {
        // transformComputedValue uses this format for DATETIME tracked fields. For example, epoch
        // millis 0 is written as "1970-01-01T00:00:00.000Z" because the zone is fixed to UTC.
        return DateFormatRegistry.getInstance().getDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "UTC");
    }
    /**
     * Returns whether the job can execute without worker data.
     * @return whether the job can execute without worker data
     */
    public boolean canContinueWithoutWorkerData() {
        final String METHOD_NAME = "canContinueWithoutWorkerData";

        if (logger.isLoggable(Level.FINE))
        {
            logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "BEGIN: canContinueWithoutWorkerData(), "
                    + "flowObject = " + getFlowObjectName());
        }

        // The worker is asked through a context that has no worker data, because the question is
        // whether it can proceed with none at all.
        BPDExecutionContext execContext = findBPDExecutionContext();
        BPDFlowComponentWorkerContextImpl workerContext = new BPDFlowComponentWorkerContextImpl(execContext,
                this, null);

        boolean result;
        try
        {
            result = worker.canContinueWithoutWorkerData(workerContext, getFlowObject().getComponent());
        }
        catch (TeamWorksException e)
        {
            // The checked exception is rethrown as a runtime exception, so this method declares no
            // throws clause.
            throw TeamWorksRuntimeException.asTeamWorksRuntimeException(e);
        }

        if (logger.isLoggable(Level.FINE))
        {
            logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "END: canContinueWithoutWorkerData(), result = " + result);
        }
        return result;
    }

    /**
     * Creates a BPDFlowComponentWorkerContext.
     * @param workerData the WorkerData
     * @return BPDFlowComponentWorkerContext
     */
    public BPDFlowComponentWorkerContext createWorkerContext(BPDFlowComponentWorkerData workerData) {
        // Binds the nearest execution context, this node and the given data. doWork passes its
        // caller's data, and doCancelJobWithoutChildren passes null.
        BPDExecutionContext execContext = this.findBPDExecutionContext();
        BPDFlowComponentWorkerContextImpl workerContext = new BPDFlowComponentWorkerContextImpl(
                execContext, this, workerData);
        return workerContext;
    }

    /**
     * Executes task.
     * @return work result
     * @throws TeamWorksException
     */
    public WorkResult doWork(BPDFlowComponentWorkerData workerData) throws TeamWorksException
    {
        final String METHOD_NAME = "doWork";

        if (logger.isLoggable(Level.FINE))
        {
            logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "BEGIN: doWork(), workerData = " + workerData);
        }

        // Every path either assigns this in the try block or in a catch block, or throws, so the
        // return below never sees a result that was left unset by a normal exit.
        WorkResult workResult = null;
        try
        {
            BPDExecutionContext execContext = findBPDExecutionContext();
            BPDFlowComponentWorkerContext workerContext = this.createWorkerContext(workerData);
            BPDFlowObject flowObject = this.getFlowObject();
            // Read up front but used only inside the one-time initialization block below.
            List preAssignments = flowObject.getPreAssignments();

            //assume that no activity is skipped.  If test determines it is skipped, we will return FlowObjectCompleteWorkResult
            boolean doSkip = false;

            //Check to see if we are a conditional activity.  If we are, then check if we are allowed to execute.
            BPDFlowComponentModel model = flowObject.getComponent();
            if (model instanceof BPDActivity) {
                BPDActivity activity = (BPDActivity) model;
                // The condition is tested only before initialization is done, so a node whose
                // worker needs several doWork calls is judged only on its first call and is not
                // skipped halfway through.
                if (activity.getIsConditional() && !this.jobDoWorkInitializationDone) {
                    //Save our name for later use, and check if we have been selected
                    String name = flowObject.getName();
                    if (logger.isLoggable(Level.FINE)) logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Found Conditional Activity=" + name);

                    List saList = execContext.getSelectedConditionalActivities();
                    String guid = flowObject.getBpmnId().getObjectId();
                    if (logger.isLoggable(Level.FINE)) logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Selected conditional activities are: " + saList + " Current activity id: " + guid);
                    // A null selection list means no selection was made, and the activity is not
                    // skipped on that account. With the list ["a","b"] and guid "c", the activity
                    // is skipped. With guid "a", the condition script still decides.
                    if (saList != null) {
                        //valid activity list.  If it is not on the list, then skip it.
                        if (!saList.contains(guid)) {
                            if (logger.isLoggable(Level.FINE)) logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Not executing Conditional Activity=" + name + ". Not selected.");

                            //Conditional activity skipped.
                            doSkip = true;
                        }
                    }
                    else {
                        if (logger.isLoggable(Level.FINE)) logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Conditional Activity selection has not been set, ignoring...");
                    }

                    //Check for a condition script.  If it exists, then execute it.  If it returns false, then skip
                    //the activity.  Otherwise, do nothing 
                    String  script = activity.getConditionScript();
                    // The script runs only if selection did not already skip the activity and the
                    // script has non-blank text. A script of "   " is treated as absent.
                    if (!doSkip && script != null && script.trim().length() > 0) {
                        if (logger.isLoggable(Level.FINE)) logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Found condition script. Executing...");

                        //Run the script
                        Object value = evaluateExpression(script, "ConditionalScript");
                        // Only a Boolean false skips. A null result or any non-Boolean result,
                        // even the string "false", is logged and ignored, and the activity runs.
                        if (value instanceof Boolean) {
                            //Check for the false value
                            if (logger.isLoggable(Level.FINE)) logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Condition script returned boolean result of value = " + value);
                                
                            if (value != null && ((Boolean) value).booleanValue() == false) {
                                if (logger.isLoggable(Level.FINE)) logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Not executing Conditional Activity=" + name + ". Condition script returned false");

                                //Conditional activity skipped.
                                doSkip = true;
                            }
                        }
                        else {
                            if (logger.isLoggable(Level.FINE)) logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Condition script did not return boolean result, ignoring: " + value);
                        }
                    }

                    if (logger.isLoggable(Level.FINE)) logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Executing Conditional Activity=" + name);
                }
            }

            // A skipped activity returns before events are attached, before initialization and
            // before the worker runs. Both flags stay false, and its work result is reported as
            // completed.
            if (doSkip) {

                // BPD TRACKING
                if (shouldAutoTrack(worker, workerContext, flowObject))
                {
                    if (logger.isLoggable(Level.FINE))
                    {
                        logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, 
                        		"About to execute skip auto-tracking point.  Symbol table is:\r\n" 
                        		+ XMLUtilities.getXMLAsString(getLocalSymbolTable().toXML()));
                    }
                    // Skip tracking uses post=false and skip=true. trackData then ignores task
                    // worker data and uses the skip tracking point id.
                    this.trackData(execContext, flowObject, workerContext, false, true);
                }
                return new FlowObjectCompletedWorkResult();
            }

            // Each worker can decide whether assignments and attached events can be executed.
            boolean canExecutePreAssignments =
                worker.canExecutePreAndPostAssignments(workerContext, this.getFlowObject().getComponent());
            // The worker is asked on every call. Post-assignments ask it again at completion, so
            // its answer can change between the two points.
            if (logger.isLoggable(Level.FINE))
            {
                logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, 
                        "canExecutePreAssignments = " + canExecutePreAssignments);
            }
            boolean canExecuteAttachedEvents =
                worker.canExecuteAttachedEvents(workerContext, this.getFlowObject().getComponent());
            if (logger.isLoggable(Level.FINE))
            {
                logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, 
                        "canExecuteAttachedEvents = " + canExecuteAttachedEvents);
            }

            // The flag is set even when the worker refuses attached events, so whether events get
            // attached is decided once, on the first non-skipped call.
            if (!attachedEventsAttached)
            {
                if (canExecuteAttachedEvents)
                {
                    attachEvents(flowObject);
                }
                attachedEventsAttached = true;
            }

            //One-time initialization, done on the first execution of this node only.
            boolean attachedEventsInitializationDone = this.jobDoWorkInitializationDone; 
            // The local copy above is taken before this block sets the flag. That lets the
            // attached events further down run on exactly the same call as the initialization, and
            // on no later call.
            if (!this.jobDoWorkInitializationDone)
            {
                // Post-execution metrics measure total time from this stamp. For example, a stamp
                // of 10:00 with completion at 10:30 gives 1,800,000 ms of clock time.
                this.createTime=execContext.getCurrentTimestamp();
                // Counted per flow object id in the net state. evaluateParametricScript in
                // processPostExecutionMetricValues compares against this count.
                this.findNetState().incrementExecutionCount(getFlowObjectId());

                // This hook runs even when the worker forbids pre-assignments.
                worker.beforePreAssignmentsExecution(workerContext, flowObject.getComponent());

                // Assignments run in list order. Each one evaluates its "from" expression and
                // writes the result to its "to" target.
                if (canExecutePreAssignments && preAssignments != null)
                {
                    Iterator iter = preAssignments.iterator();
                    while (iter.hasNext())
                    {
                        BPDAssignment current = (BPDAssignment) iter.next();
                        // JavaScript execution 
                        String errorMessageLocation =
                            Messages.getMessage(
                                    "bpd.runtime.engine.BPDJob.jsLocation.preAssignments", 
                                    LocaleUtils.getCurrentUserLocale(), new Object[0]);
                        // The localized location string is passed to both the evaluation and the
                        // assignment as the location argument.
                        Object value = evaluateExpression(current.getFrom(), 
                                errorMessageLocation);
                        if (logger.isLoggable(Level.FINE))
                        {
                            logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, 
                                    "In preAssignments, current = " + current + ", value = " + value);
                        }
                        assign(current.getTo(), value, errorMessageLocation);
                    }
                }

                // BPD TRACKING
                if (getDiagram().getDefaultPool() != null
                        && Boolean.TRUE.equals(getDiagram().getDefaultPool().getAutoTrackingEnabled())
                        && !flowObject.isAttachedToFlowObject()
                        && shouldAutoTrack(worker, workerContext, flowObject))
                {
                    // Pre tracking needs pool auto-tracking to be exactly Boolean.TRUE, so a null
                    // setting counts as off. Flow objects attached to another flow object, such as
                    // boundary events, are excluded.
                    this.trackData(execContext, flowObject, workerContext, false, false);
                }

                //Send an event prior to any processing for this flow object.
                if (getDiagram().getDefaultPool() != null && !flowObject.isAttachedToFlowObject()
                        && execContext.isMonitorEventEmissionEnabled())
                {
                    // The pre event is emitted only for flow objects that are not attached to
                    // another one, and only while the instance emits monitor events.
                    fireEvent(execContext, flowObject, workerContext, false);
                }

                // The flag is set last. If anything above throws, the next doWork repeats the
                // whole block, including the createTime stamp and the execution count increment.
                jobDoWorkInitializationDone =  true;
            }

            // The worker runs on every non-skipped call. Its isJobCompleted result gates
            // everything after the attached events.
            workResult = this.worker.doWork(workerContext, flowObject.getComponent());

            //After the process step, check if we should launch our engines.  Only launch engines
            //if there are any children.
            if (!attachedEventsInitializationDone) {
                // On the first pass the child nodes created by attachEvent are run in order. They
                // run after the worker so they act on this node's started state.
                if (canExecuteAttachedEvents) {
                    //Execute the available engines
                    boolean canContinue = executeAttachedEvents(execContext);

                    //If we get a false return value, then one of the engines cancelled this node.
                    //return a noop so we don't keep going.
                    if (!canContinue) {
                        if (logger.isLoggable(Level.FINE)) logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "doWork(...) one of the attached events has detached this node. Returning NoOperationWorkResult()");
                        // One of the attached events detached this node, so no completion steps
                        // run and the caller gets a no-op result.
                        return new NoOperationWorkResult();
                    }
                }

                //Set a flag saying that we have executed the events.
                attachedEventsInitializationDone = true;
            }

            // Post-assignments run only when the worker reports completion, and only if the worker
            // still allows assignments at that point.
            if (workResult.isJobCompleted())
            {
                boolean canExecutePostAssignments =
                    worker.canExecutePreAndPostAssignments(workerContext, this.getFlowObject().getComponent());

                if (canExecutePostAssignments)
                {
                    List postAssignments = flowObject.getPostAssignments();
                    if (postAssignments != null)
                    {
                        Iterator iter = postAssignments.iterator();
                        while (iter.hasNext())
                        {
                            BPDAssignment current = (BPDAssignment) iter.next();
                            // JavaScript execution 
                            String errorMessageLocation =
                                Messages.getMessage(
                                        "bpd.runtime.engine.BPDJob.jsLocation.postAssignments", 
                                        LocaleUtils.getCurrentUserLocale(), new Object[0]);

                            Object value = evaluateExpression(current.getFrom(), 
                                    errorMessageLocation);
                            if (logger.isLoggable(Level.FINE))
                            {
                                logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, 
                                        "In postAssignments, current = " + current + ", value = " + value);
                            }
                            assign(current.getTo(), value, errorMessageLocation);
                        }
                    }
                }
            }


            // The instance name expression is evaluated on every doWork call, completed or not.
            // The name is written only when it differs, and a null compared with a null counts as
            // equal.
            if (getDiagram().getInstanceNameExpression() != null)
            {
                // JavaScript execution 
                String errorMessageLocation =
                    Messages.getMessage(
                            "bpd.runtime.engine.BPDJob.jsLocation.instanceNameExpression", 
                            LocaleUtils.getCurrentUserLocale(), new Object[0]);
                // A non-String result fails this cast with a ClassCastException, which the
                // Throwable handler below passes to deliverException.
                String newName = (String) evaluateExpression(getDiagram().getInstanceNameExpression(),
                        errorMessageLocation);
                if (!areEqual(newName, execContext.getInstanceName()))
                {
                    execContext.setInstanceName(newName);                        
                }
            }

            // The custom due date is re-evaluated on every call. A null result leaves the instance
            // due date unchanged.
            if (getDiagram().getDueDateType() != null 
                    && getDiagram().getDueDateType().equals(
                            BPDTaskActivityImpl.DUE_DATE_TYPE_CUSTOM))
            {
                BPDExecutionContext bpdExecContext = this.findBPDExecutionContext(); 
                Object value = evaluateExpression(getDiagram().getDueDateCustom(), "Instance Due Date - Custom Expression");
                // this script could be either a new or an old TWDate 
                if (value != null)
                {
                    if (value instanceof TWDateSCR)
                    {
                        // Both date types are turned into a Timestamp from epoch millis. For
                        // example, a Calendar at 1,000,000 ms becomes Timestamp(1000000).
                        bpdExecContext.setDueDate(new Timestamp(((TWDateSCR) value).getDate().getTime()));
                    }
                    else if (value instanceof Calendar)
                    {
                        bpdExecContext.setDueDate(new Timestamp(((Calendar) value).getTimeInMillis()));
                    }
                    else
                    {
                        // Any other result type stops the run. The Throwable handler catches it
                        // and offers it to the attached events.
                        throw new RuntimeException("Instance DueDate Custom script must return TWDate (returned: " + value.getClass() + ") " + value);
                    }
                }                        
            }

            // Post tracking checks auto-tracking on the root node's diagram pool, while the null
            // check is on this node's diagram pool. Both must hold, along with completion and
            // performance server communication being on.
            if (workResult.isJobCompleted() && this.getDiagram().getDefaultPool() != null
                    && TWConfiguration.getInstance().getCommon().getPerformanceServerCommunication().isEnabled()
                    && Boolean.TRUE.equals(execContext.getExecutionTree().getRoot().getDiagram().getDefaultPool().getAutoTrackingEnabled()))
            {
                if (this.shouldAutoTrack(worker,workerContext,flowObject))
                {
                    if (logger.isLoggable(Level.FINE))
                    {
                        logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, 
                        		"About to execute post auto-tracking point.  Symbol table is:\r\n" 
                        		+ XMLUtilities.getXMLAsString(getLocalSymbolTable().toXML()));
                    }
               
                    this.trackData(execContext, flowObject, workerContext, true, false);
                }
            }

            // The post monitor event is emitted only once the worker has completed the job.
            if (workResult.isJobCompleted() && getDiagram().getDefaultPool() != null && 
                    execContext.isMonitorEventEmissionEnabled()) {
                //Send an event after to any processing for this flow object.
                fireEvent(execContext, flowObject, workerContext, true);
            }

            //After the job has completed, detach any events attached to this job.
            if (workResult.isJobCompleted() && canExecuteAttachedEvents) {
                // Each attached event child is cancelled once this node completes, so boundary
                // events stop after their host is done.
                detachEvents();
            }
        }
        catch (TeamWorksException e)
        {
            // Concurrency failures are rethrown as they are, so they never reach the attached
            // events.
            if (ProgrammaticTransactionSupport.isConcurrencyFailure(e))
            {
                throw e;
            }

            // A null here means no attached event took the exception, so the original exception is
            // rethrown.
            final WorkResult exceptionalWorkResult = deliverException(e);
            if (exceptionalWorkResult == null)
            {
                throw e;
            }
            workResult = exceptionalWorkResult;
        }
        catch (Throwable t)
        {
            // This catch also covers runtime exceptions and errors, including the due date
            // RuntimeException. They are wrapped before being rethrown.
            if (ProgrammaticTransactionSupport.isConcurrencyFailure(t))
            {
                throw TeamWorksException.asTeamWorksException(t);
            }

            final WorkResult exceptionalWorkResult = deliverException(t);
            if (exceptionalWorkResult == null)
            {
                throw TeamWorksException.asTeamWorksException(t);
            }
            workResult = exceptionalWorkResult;
        }

        if (logger.isLoggable(Level.FINE))
        {
            logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "END: doWork()");
        }
        return workResult;
    }

    private boolean shouldAutoTrack(BPDFlowComponentWorker worker,
            BPDFlowComponentWorkerContext workerContext,
            BPDFlowObject flowObject)
    {
        // Any worker that is not an activity worker is always tracked. For activity workers, the
        // component is cast to BPDActivity, which relies on activity workers being paired only
        // with activity models.
        if (worker instanceof BPDActivityWorker)
        {
            BPDActivityWorker activityWorker = (BPDActivityWorker) worker;
            BPDActivity activity = (BPDActivity) flowObject.getComponent();
            // Tracked if the worker ignores MI data or the loop type is neither 1 nor 2. For
            // example, loop type 0 is tracked, while loop type 1 is tracked only when
            // shouldIgnoreMIData is true.
            return (activityWorker.shouldIgnoreMIData() ||
                    (activity.getLoopType() != 2 && 
                            activity.getLoopType() != 1));              
        }
        return true;
    }

    /**
     * Attach the events for a flow object if the flow object is still present
     * @param flowObject The flow object with events.
     * @throws TeamWorksException
     */
    protected void attachEvents(BPDFlowObject flowObject)
            throws TeamWorksException
    {
        // Creates one child node per attached event flow object, in list order. A null list
        // attaches nothing.
        final String METHOD_NAME = "attachEvents";

        if (logger.isLoggable(Level.FINE))
        {
            logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "attachEvents(" + flowObject + ")");
        }

        //Check for any attached jobs
        if (flowObject.getAttachedEvents() != null)
        {
            //If we have attached jobs, then create an AttachedFlowObjectExecutionTreeNode
            //for each attached job.
            Iterator iter = flowObject.getAttachedEvents().iterator();
            while (iter.hasNext())
            {
                //Retrieve the next attached job flow object and attach it
                BPDFlowObject attachedEventFlowObject = (BPDFlowObject) iter.next();
                // Each event gets its own token and node through attachEvent.
                attachEvent(attachedEventFlowObject);
            }
        }
    }

    public void attachEvent(BPDFlowObject attachedEventFlowObject)
    throws TeamWorksException
    {
        final String METHOD_NAME = "attachEvent";

        if (logger.isLoggable(Level.FINE))
        {
            logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "BEGIN: attachEvent()"
                    + ", attachedEventFlowObject = " + attachedEventFlowObject);
        }

        // A fresh token is taken from the net state for the event's BPMN id before the child node
        // is built with this node as its parent.
        BPDToken token = findNetState().createToken(attachedEventFlowObject.getBpmnId());
        // The new node is not kept in a field. executeAttachedEvents, detachEvents and
        // deliverException reach attached events only through getChildren().
        new AttachedFlowObjectExecutionTreeNode(this, attachedEventFlowObject.getBpmnId(), token);                
    }
    
    /**
     * Execute the engines attached to this flow object execution node.
     * 
     * @param execContext The execution context
     * @return True if we can continue, false if a node was detached
     * @throws TeamWorksException
     */
    protected boolean executeAttachedEvents(BPDExecutionContext execContext)
            throws TeamWorksException {
        // Runs each child's doWork with no worker data and executes the child's result against
        // that child. After each child it checks whether this node is still attached, and stops at
        // the first child that detached it.
        final String METHOD_NAME = "executeAttachedEvents";

        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "executeAttachedEvents(" + execContext + ")");
        }
        
        List attachedEvents = this.getChildren();
        if (attachedEvents != null) {
            // An indexed loop that re-reads size() on each pass. Every child must be a
            // FlowObjectExecutionTreeNode, or the cast below fails.
            for (int i = 0; i < attachedEvents.size(); i++) {
                //Grab the next child node, doWork, and then get the work result
                FlowObjectExecutionTreeNode attachedEventNode = (FlowObjectExecutionTreeNode) attachedEvents.get(i);
                WorkResult attachedEventWorkResult = attachedEventNode.doWork(null);
                attachedEventWorkResult.execute(execContext, attachedEventNode);
                
                //If this node is no longer attached, an attached event detached it.  Return false to
                //indicate that doWork(...) should not continue.
                if (!isAttached()) {
                    // Children after the one that detached this node are not run.
                    return false;
                }
            }
        }
        
        return true;
    }
    
    /**
     * Detaches events that are attached to this flow object node. 
     * 
     * @throws TeamWorksException
     */
    protected void detachEvents() throws TeamWorksException {
        // Cancels every child node. Every child must be a FlowObjectExecutionTreeNode, because
        // each is cast before cancelJob is called.
        final String METHOD_NAME = "detachEvents";
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "detachEvents()");
        }

        if (this.getChildren() != null) {
            Iterator iterator = this.getChildren().iterator();
            while (iterator.hasNext()) {
                BPDExecutionTreeNode node = (BPDExecutionTreeNode) iterator.next();
                FlowObjectExecutionTreeNode attachedEventJob = (FlowObjectExecutionTreeNode) node;
                attachedEventJob.cancelJob();
            }
        }
    }

    /**
     *  Determines which event type is to be fired.
     */
    private void fireEvent(BPDExecutionContext execContext, BPDFlowObject flowObject,
            BPDFlowComponentWorkerContext flowComponentWorkerContext, boolean isPost) throws TeamWorksException {
        // Picks a monitor event type from the component type string. For events it also uses the
        // event type and the first event action. isPost chooses between the pre and post variants.
        // Components that are not "Event", "Activity" or "Gateway" emit nothing.
        logger.entering(CLASS_NAME, "fireEvent");

        String componentType = flowObject.getComponent().getComponentType();

        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, "fireEvent", "Flow Object: {0} {1} ({2})",
                    new Object[] { componentType,
                            flowComponentWorkerContext.getBPDExecutionTreeNode().getFlowObject().getName(), (isPost ? "POST" : "PRE")});
        }

        if (componentType.equals("Event")) {
            BPDEvent event = (BPDEvent) flowObject.getComponent();

            switch (event.getEventType()) {
            // Case 1 is logged as START_TYPE. A start event that has event actions emits nothing
            // here. Without actions, the pre pass emits PROCESS_STARTED and the post pass emits
            // EVENT_CAUGHT.
            case 1:
                logger.logp(Level.FINE, CLASS_NAME, "fireEvent", "Event type: START_TYPE");
                if (event.getEventActions() != null && !event.getEventActions().isEmpty()) {
                    //Start event with event actions: nothing is emitted here
                } else {
                    if (isPost) {
                        MonitorEventEmitter.fireEvent(MonitorEventType.EVENT_CAUGHT, generateMonitorEventRecordWithTrackedFields(flowComponentWorkerContext, isPost));
                    } else {
                        MonitorEventRecord eventRecord = generateMonitorEventRecord(flowComponentWorkerContext, isPost);
                        // The process-start record drops the first entry of both its models list
                        // and its ancestors list before it is emitted.
                        eventRecord.models.remove(0);
                        eventRecord.ancestors.remove(0);
                        MonitorEventEmitter.fireEvent(MonitorEventType.PROCESS_STARTED, eventRecord);
                    }
                }
                break;
            // Case 2 is logged as END_TYPE and emits EVENT_THROWN on the post pass only.
            case 2:
                logger.logp(Level.FINE, CLASS_NAME, "fireEvent", "Event type: END_TYPE");
                if (isPost) {
                    MonitorEventEmitter.fireEvent(MonitorEventType.EVENT_THROWN, generateMonitorEventRecordWithTrackedFields(flowComponentWorkerContext, isPost));
                }
                break;
            // Case 3 is logged as INTERMEDIATE_TYPE. Only the first event action is looked at,
            // even when the list holds several.
            case 3:
                logger.logp(Level.FINE, CLASS_NAME, "fireEvent", "Event type: INTERMEDIATE_TYPE");
                List eventActions = event.getEventActions();
                if (eventActions != null && eventActions.size() > 0) {
                    //Assumes that there is only one event action per flow object.
                    BPDEventAction eventAction = (BPDEventAction) eventActions.get(0);

                    logger.logp(Level.FINE, CLASS_NAME, "fireEvent", "FlowObject {0} has {1} event action(s).", new Object[] {
                            event.getFlowObject().getName(), eventActions.size()});

                    switch (eventAction.getActionType()) {
                    // Action type 1 emits EVENT_THROWN on the post pass only.
                    case 1:
                        if (isPost) {
                            MonitorEventEmitter.fireEvent(MonitorEventType.EVENT_THROWN, generateMonitorEventRecordWithTrackedFields(flowComponentWorkerContext, isPost));
                        } else {
                            //Do nothing on pre pass.
                        }
                        break;

                    case 2:
                        //Fall through
                    case 5:
                        //Fall through
                    case 11:
                        // Action types 2, 5 and 11 emit EVENT_EXPECTED on the pre pass and
                        // EVENT_CAUGHT on the post pass. Other action types emit nothing.
                        if (isPost) {
                            MonitorEventEmitter.fireEvent(MonitorEventType.EVENT_CAUGHT, generateMonitorEventRecordWithTrackedFields(flowComponentWorkerContext, isPost));
                        } else {
                            MonitorEventEmitter.fireEvent(MonitorEventType.EVENT_EXPECTED, generateMonitorEventRecordWithTrackedFields(flowComponentWorkerContext, isPost));
                        }
                        break;

                    default:
                        break;
                    } //end inner switch

                    break;
                } else {
                    logger.logp(Level.FINE, CLASS_NAME, "fireEvent", "FlowObject {0} has no event actions.",
                            event.getFlowObject().getName());
                }
                break;

            default:
                // Any other event type is only logged.
                logger.logp(Level.FINE, CLASS_NAME, "fireEvent", "Unknown Event Type: {0}", event.getEventType());
                break;
            }
        } else if (componentType.equals("Activity")) {
            if (isPost) {
                // Activities are the only component type whose records also carry KPI data.
                MonitorEventEmitter.fireEvent(MonitorEventType.ACTIVITY_COMPLETED, generateMonitorEventRecordWithTrackedFieldsAndKPIData(flowComponentWorkerContext, isPost));
            } else {
                MonitorEventEmitter.fireEvent(MonitorEventType.ACTIVITY_READY, generateMonitorEventRecordWithTrackedFieldsAndKPIData(flowComponentWorkerContext, isPost));
            }
        } else if (componentType.equals("Gateway")) {               
            BPDGateway gateway = (BPDGateway) flowObject.getComponent();
            // The gateway type is only logged. Every gateway emits GATEWAY_ACTIVATED before and
            // GATEWAY_COMPLETED after.
            logger.logp(Level.FINE, CLASS_NAME, "fireEvent", "Gateway type: {0}", gateway.getGatewayType());
            if (isPost) {
                MonitorEventEmitter.fireEvent(MonitorEventType.GATEWAY_COMPLETED, generateMonitorEventRecordWithTrackedFields(flowComponentWorkerContext, isPost));
            } else {
                MonitorEventEmitter.fireEvent(MonitorEventType.GATEWAY_ACTIVATED, generateMonitorEventRecordWithTrackedFields(flowComponentWorkerContext, isPost));
            }
        }
    }

    private MonitorEventRecord generateMonitorEventRecord(BPDFlowComponentWorkerContext flowComponentWorkerContext,
            boolean isPost) throws TeamWorksException {
        // The plain record has neither tracked fields nor KPI data. Only the pre pass of a start
        // event without actions uses it.
        return generateMonitorEventRecord(flowComponentWorkerContext, isPost, false, false);
    }
    
    private MonitorEventRecord generateMonitorEventRecordWithTrackedFields(
            BPDFlowComponentWorkerContext flowComponentWorkerContext,
            boolean isPost) throws TeamWorksException
    {
        // Tracked fields are included, and they are still gated by pool auto-tracking.
        return generateMonitorEventRecord(flowComponentWorkerContext, isPost, true, false);
    }
    
    private MonitorEventRecord generateMonitorEventRecordWithTrackedFieldsAndKPIData(
            BPDFlowComponentWorkerContext flowComponentWorkerContext, 
            boolean isPost) throws TeamWorksException
    {
        // Tracked fields and KPI data are both included. Only activities use this variant.
        return generateMonitorEventRecord(flowComponentWorkerContext, isPost, true, true);
    }    

    /**
     * Fills the id, the local time, the context sequence id, the models, the ancestry and the root
     * session id. It then adds tracked fields and KPI data as the flags allow. This unboxes the
     * pool's auto-tracking setting and assumes a default pool, which callers check before calling
     * fireEvent.
     */
    private MonitorEventRecord generateMonitorEventRecord(BPDFlowComponentWorkerContext flowComponentWorkerContext,
            boolean isPost, boolean includeTrackedFields, boolean includeMetrics) throws TeamWorksException {
        logger.entering(CLASS_NAME, "generateMonitorEventRecord");
        MonitorEventRecord eventRecord = new MonitorEventRecord();

        eventRecord.id = MonitorEventHelper.getNextEventId();
        eventRecord.timeOfOccurance = GregorianCalendar.getInstance();

        eventRecord.sequenceId = MonitorEventHelper.getNextEventSequenceId(findBPDExecutionContext());
        eventRecord.models.addAll(MonitorEventHelper.getModels(this));
        eventRecord.ancestors = MonitorEventHelper.getAncestry(this);
        eventRecord.sessionId = MonitorEventHelper.getStartingProcessInstanceId(findRootNode());

        BPDBusinessProcessDiagram businessProcessDiagram = this.getDiagram();

        if (includeTrackedFields && businessProcessDiagram.getDefaultPool().getAutoTrackingEnabled())
        {   
            // The tracking point is filled at most once, by whichever of the tracked-field or KPI
            // blocks runs first.
            if (eventRecord.trackingPoint == null)
            {                           
                eventRecord.trackingPoint = MonitorEventHelper.getTrackingPointRecord(this, isPost);
            }

            eventRecord.trackedFields.addAll(MonitorEventHelper.getTrackedFieldRecords(flowComponentWorkerContext));
        }
        
        // KPI data is left out while createTime is null, even for activities.
        if(includeMetrics && !isOldUpgradedInstance()) 
        {
        	if (eventRecord.trackingPoint == null)
	        {
	        	eventRecord.trackingPoint = MonitorEventHelper.getTrackingPointRecord(this, isPost);
	        }
        	
        	eventRecord.kpiData.addAll(MonitorEventHelper.getKPIDataRecords(flowComponentWorkerContext));
        }
        
        return eventRecord;
    }

    /**
     * True until doWork's one-time initialization has stamped createTime, or when the stored state
     * holds no create time.
     */
    public boolean isOldUpgradedInstance()
    {
    	return createTime==null;
    }
    
    private void trackData(final BPDExecutionContext execContext, BPDFlowObject flowObject,
            BPDFlowComponentWorkerContext workerContext, boolean post, boolean skip) throws TeamWorksException
    {
        // Nothing is built or queued unless both context tracking and performance server
        // communication are on.
        if (execContext.isTrackingEnabled()
                && TWConfiguration.getInstance().getCommon().getPerformanceServerCommunication().isEnabled())
        {
            BPDBusinessProcessDiagram bpd = getDiagram();

            TrackedValuesRecord trackedValuesRecord = new TrackedValuesRecord(execContext, 
                    null);
            // The creation time stays null for task records, and only the non-task path sets it
            // below.
            trackedValuesRecord.setCreationTime(null);

            String taskId = null;
            Timestamp taskStartTime = null;
            // This is the worker data of the current doWork call. Calls made from attached event
            // children have null data and take the non-task path.
            BPDFlowComponentWorkerData workerData = workerContext.getWorkerData();
            if (workerData instanceof TaskActivityWorkerData && !skip)
            {
                TaskActivityWorkerData taWorkerData = (TaskActivityWorkerData) workerData;
                if (taWorkerData.getTaskId() != null)
                {
                    // The task id gets "a" appended. For example, a task id of 42 becomes "42a".
                    taskId = taWorkerData.getTaskId() + "a";
                    taskStartTime = taWorkerData.getStartTime();

                    trackedValuesRecord.setTaskId(taskId);

                    trackedValuesRecord.setBpdName(bpd.getDisplayName());
                    trackedValuesRecord.setStartingProcessGuid(((BPDBusinessProcessDiagramImpl)bpd).getGuid());
                    trackedValuesRecord.setStartingProcessContext(bpd.getVersioningContext());

                    if (post)
                    {
                        // For implementation type 10, the post record carries both the task start
                        // and completion times. Other implementations carry only the completion
                        // time.
                        if (((BPDActivityImpl) flowObject.getComponent()).getImplementationType().equals(10))
                        {
                            trackedValuesRecord.setStartTime(taskStartTime);
                            trackedValuesRecord.setEndTime(taWorkerData.getCompletionTime());
                        }
                        else
                        {
                            trackedValuesRecord.setEndTime(taWorkerData.getCompletionTime());
                        }
                    }
                }
            }
            else
            {
                // The non-task path, including skip tracking, stops here without queuing anything
                // unless pool auto-tracking is exactly TRUE. If it continues, both creation and
                // start time become the instance create time.
                if (!Boolean.TRUE.equals(bpd.getDefaultPool().getAutoTrackingEnabled()))
                {
                    return;
                }
                trackedValuesRecord.setCreationTime(execContext.getCreateDateTime());
                trackedValuesRecord.setStartTime(execContext.getCreateDateTime());
            }
            // When auto-tracking is off, a task record skips this block and is still queued below
            // with only its task fields.
            if (Boolean.TRUE.equals(bpd.getDefaultPool().getAutoTrackingEnabled()))
            {
                trackedValuesRecord.setGroupExternalUniqueId(((BPDBusinessProcessDiagramImpl)bpd).getGuid());
                trackedValuesRecord.setGroupVersioningContext(
                        workerContext.getBPDExecutionTreeNode().getVersioningContext());

                if (skip)
                {
                    // A skip gets its own tracking point id. Otherwise the id differs between the
                    // pre and post passes.
                    trackedValuesRecord.setPointExternalUniqueId(BPDTrackingFactory.generateActivitySkipEuid
                            (flowObject));
                }
                else
                {
                    trackedValuesRecord.setPointExternalUniqueId(BPDTrackingFactory.generateActivityPrePostEuid
                            (flowObject, post));
                }

                trackedValuesRecord.setPointVersioningContext(
                        workerContext.getBPDExecutionTreeNode().getVersioningContext());
                trackedValuesRecord.setWhen( execContext.getCurrentTimestamp());
                // Keys are built from the diagram guid. For example, guid "G" gives "G:STEP",
                // holding the context's next tracking sequence number, and "G:NODE_ID", holding
                // this node's id.
                trackedValuesRecord.addValue(
                        ((BPDBusinessProcessDiagramImpl)bpd).getGuid() + ":STEP",
                        "number",
                        String.valueOf(execContext.getNextTrackingSequenceId()));
                trackedValuesRecord.addValue(
                        ((BPDBusinessProcessDiagramImpl)bpd).getGuid() + ":NODE_ID",
                        "number",
                        String.valueOf(this.getId()));
                // Adds one value per tracked field of the pool, after the step and node values.
                this.addAutoTrackedValues(trackedValuesRecord, workerContext, post, skip);
                
				if(post && createTime != null) // for old instances createTime will be null
				{
					processPostExecutionMetricValues(execContext, workerContext, flowObject, trackedValuesRecord,
							taskId, taskStartTime);
				}
            }

            // The record goes to a new transfer queue, which is the same path the SLA threshold
            // records use below.
            TransferQueue transferQueue = new TransferQueue();
            transferQueue.queueForTransfer(trackedValuesRecord, 0l);
        }
    }
    
    /**
     * Builds an environment over the context's metrics and SLA mapping, computes clock and
     * calendar durations, and runs the traversal metrics. Metric values go into the shared record
     * as "kpinum". SLA threshold crossings go out as separate queued records.
     */
    private void processPostExecutionMetricValues(final BPDExecutionContext execContext,
			BPDFlowComponentWorkerContext workerContext, BPDFlowObject flowObject,
			final TrackedValuesRecord trackedValuesRecord, final String taskId,
			final Timestamp taskStartTime) throws TeamWorksException
    {
    	
		// Metrics and SLAs are both looked up by this node's dependency path from the root.
		final MetricRuntime.SortedMetrics metrics = execContext.getSortedMetrics(getDependencyPathFromRoot());
		final MetricRuntime.SLAMetricMapping slaMetricMapping = execContext.getSLAMetricMapping();
		final MultipleMetricSettings mms = flowObject.getComponent().getMetricSettings();
			
		MetricRuntime.EnvironmentAdapter environment = new MetricRuntime.EnvironmentAdapter()
		{
			public MetricRuntime.SortedMetrics getSortedMetrics()
			{
				return metrics;
			}
			public Collection<VersionedPOWrapper<POType.SLA, SLA>> getMetricSLAs(Reference<POType.Metric> localMetricRef)
			{
				return slaMetricMapping.getSLAs(getDependencyPathFromRoot(), localMetricRef);
			}
			public void warn(String message)
			{
				logger.log(Level.WARNING, message);
			}
			public BigDecimal evaluateScript(String script)
			{
				// A null script gives a null value rather than an error.
				if (script == null)
				{
					return null;
				}
				try
				{
					Object value = workerContext.evaluateExpression(script, 
					      Messages.getMessage("bpd.runtime.engine.js.FlowObjectExecutionTreeNode.kpi_expression_evaluation", LocaleUtils.getCurrentUserLocale(), new Object[0]));
					// The script result is turned into text and parsed. For example, 3.5 gives
					// BigDecimal 3.5, while "abc" throws a NumberFormatException that is wrapped
					// as a runtime exception.
					return new BigDecimal(JavaScriptContext.toString(value));
				}
				catch (NumberFormatException e)
				{
					throw TeamWorksRuntimeException.asTeamWorksRuntimeException(e);
				}
				catch (TeamWorksException e)
				{
					throw TeamWorksRuntimeException.asTeamWorksRuntimeException(e);
				}
			}
			public BigDecimal evaluateParametricScript(String script, BigDecimal param)
			{
				// A null parameter gives 0 without looking at the execution count.
				if(param == null)
					return BigDecimal.valueOf(0);
				
				int executionCount = findNetState().getExecutionCount(getFlowObjectId());
				// The script is not run. The result is 1 when the execution count exceeds the
				// integer part of the parameter. For example, a count of 3 with param 2.7 compares
				// against 2 and gives 1, while a count of 3 with param 3 gives 0.
				if(executionCount > param.intValue())
					return BigDecimal.valueOf(1);
				else
					return BigDecimal.valueOf(0);
					
			}
		};
		
		// Non-null only for task activities. Any other activity passes null to calculateDuration.
		CalendarSpecification calendarSpec = getCalendarSpecification (workerContext);
        long currentTime = execContext.getCurrentTimestamp().getTime();
		// These are clock durations in ms. For example, with a createTime of 10:00, a task start
		// of 10:20 and now at 10:30, the total is 1,800,000 and the execution time is 600,000.
		// Without a task start, the execution time equals the total.
		long totalTimeClock = 	currentTime - createTime.getTime();
		long execTimeClock = (taskStartTime == null) ? totalTimeClock :  currentTime - taskStartTime.getTime();
		long totalTimeCalendar = 	totalTimeClock, execTimeCalendar = execTimeClock;
		
		java.util.Calendar totalTimeCalendarStartDate = java.util.Calendar.getInstance();
		totalTimeCalendarStartDate.setTime(new Date(createTime.getTime()));
		java.util.Calendar totalTimeCalendarEndDate = java.util.Calendar.getInstance();
		totalTimeCalendarEndDate.setTime(new Date(currentTime));
		// The initial calendar values are replaced by durations measured under the calendar
		// specification, from createTime to now.
		totalTimeCalendar = MultiCalendarUtils.calculateDuration (calendarSpec, totalTimeCalendarStartDate,
				totalTimeCalendarEndDate);
		
		
		java.util.Calendar execTimeCalendarStartDate = java.util.Calendar.getInstance();
		// The execution calendar duration starts at the task start when there is one, and at
		// createTime otherwise, to match the clock value above.
		if (taskStartTime != null)
			execTimeCalendarStartDate.setTime(new Date(taskStartTime.getTime()));
		else
			execTimeCalendarStartDate.setTime(new Date(createTime.getTime()));
		java.util.Calendar execTimeCalendarEndDate = java.util.Calendar.getInstance();
		execTimeCalendarEndDate.setTime(new Date(currentTime));
		execTimeCalendar = MultiCalendarUtils.calculateDuration (calendarSpec, execTimeCalendarStartDate,
				execTimeCalendarEndDate);
		
		// No wait time for activities
		long totalTimeWork = totalTimeClock, execTimeWork=execTimeClock;
		final String taskIdFinal = taskId;
		// The execution durations (clock, calendar, work) come before the total durations. The
		// work durations are just the clock values.
		MetricRuntime.evaluateTraversalMetrics(environment, getSLATargetReference(), mms, execTimeClock, execTimeCalendar, execTimeWork, totalTimeClock, totalTimeCalendar, totalTimeWork, new MetricRuntime.MetricSink() {
			public void metricValue(Metric metric, BigDecimal value)
			{
                // Each evaluated metric is added to the outer record under the metric guid, with
                // the value's BigDecimal text.
                trackedValuesRecord.addValue(metric.getGuid(), "kpinum", value.toString());
			}
			// A new record, separate from the outer one, carries the task id if there is one. It
			// is stamped with System.currentTimeMillis rather than the context timestamp, and uses
			// the post tracking point id. It is queued only when fillInSLAThresholdTraversal
			// returns true.
			public void metricThresholdSLATraversal(VersionedPOWrapper<POType.SLA, SLA> slaWrapper, double violationLevel, Metric metric, BigDecimal targetValue, BigDecimal value)
			{
	                try
					{
	                	TrackedValuesRecord trackedValuesRecord = new TrackedValuesRecord(execContext, null);
	                	if(taskIdFinal != null)
	                		trackedValuesRecord.setTaskId(taskIdFinal);
	                	
						trackedValuesRecord.setWhen(new Timestamp(System.currentTimeMillis()));
			            String euid = BPDTrackingFactory.generateActivityPrePostEuid(flowObject, true);
	                	if (SLATrackingGroupHelper.fillInSLAThresholdTraversal(trackedValuesRecord, euid, slaWrapper, metric, value, targetValue, violationLevel))
	                	{
	                        TransferQueue transferQueue = new TransferQueue();
	                        transferQueue.queueForTransfer(trackedValuesRecord, 0l);
	                	}				
					}
					catch (TeamWorksException e)
					{
						// A tracking failure is logged and does not escape the callback.
						logger.log(Level.SEVERE, "BPD_FAILED_TO_TRACK_SLA_VIOLATION", e);
					}
				}
			});
    }

    
    /**
     * Evaluates every tracked field of the default pool and stores its text under the field's
     * object id. A failed evaluation or transform is logged, and the field is still added with a
     * null value.
     */
    public void addAutoTrackedValues(TrackedValuesRecord trackedValuesRecord, BPDFlowComponentWorkerContext workerContext, boolean post, boolean skip) throws TeamWorksException
    {
        final String METHOD_NAME = "addAutoTrackedValues";
    	BPDBusinessProcessDiagram bpd = getDiagram();
        for (Iterator it = bpd.getDefaultPool().getTrackedFields().iterator(); it.hasNext();)
        {
            BPDTrackedField trackedField = (BPDTrackedField) it.next();
            String valueString = null;
            try {
                Object value = workerContext.evaluateExpression(trackedField.getValueExpression().getExpression(),  Messages.getMessage("bpd.runtime.engine.js.FlowObjectExecutionTreeNode.tracked_field_expression_evaluation", LocaleUtils.getCurrentUserLocale(), new Object[0]));
                // Unknown field types and values that are not numbers or dates throw inside
                // transformComputedValue and end up in the catch below.
                valueString = transformComputedValue(trackedField.getType(), value);
            }
            	
            catch (Exception e) {
            	Object[] params = { trackedField.getValueExpression().getExpression() };
            	WLELoggerUtils.logWarning( logger,"BPD_ERROR_EVALUTATION_EXPRESSION", params, e);
            }
             

            String variableType;
            // STRING maps to "string" and NUMBER maps to "number". Every other type, including
            // unknown ones, is labelled "datetime".
            if (BPDTrackedField.STRING_TYPE.equals(trackedField.getType()))
            {
                variableType = "string";
            }
            else if (BPDTrackedField.NUMBER_TYPE.equals(trackedField.getType()))
            {
                variableType = "number";
            }
            else
            {
                variableType = "datetime";
            }

            if (logger.isLoggable(Level.FINE))
            {
                logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, 
                        new StringBuilder().append("After the ").
                        append(skip ? "SKIP" : post ? "POST" : "PRE").append
                        (" for flow object '").append(getFlowObject().getName()).append("', assigning tracked ").
                        append("field '").append(trackedField.getName()).append("' with tracked variable type '").
                        append(variableType).append("' with expression '").append
                        (trackedField.getValueExpression().getExpression()).append("' value '").append
                        (valueString).append("'.").toString());
            }
            trackedValuesRecord.addValue(trackedField.getBpmnId().getObjectId(), variableType, valueString);
        }
    }

    /**
     * Non-null only when the worker is an activity worker and the activity's implementation is a
     * task activity. The model is cast to BPDActivity only after the worker check passes.
     */
    protected CalendarSpecification getCalendarSpecification (BPDFlowComponentWorkerContext workerContext)
    	throws TeamWorksException {

    	CalendarSpecification calendarSpec = null;
    	BPDFlowComponentModel model = getFlowObject().getComponent();
    	if (worker instanceof BPDActivityWorker && ((BPDActivity)model).getImplementation() instanceof BPDTaskActivity)
    		calendarSpec = ((BPDActivityWorker)worker).getCalendarSpecification(workerContext, model);

		return calendarSpec;

    }

    public SLATargetReference getSLATargetReference() {
		// Computed on first use. The field is transient, so it is recomputed after
		// deserialization.
		if (slaTargetReference == null) {
			// An activity worker yields a kind-4 target made from the local diagram reference and
			// the flow object id. Any other worker yields NONE.
			if (worker instanceof BPDActivityWorker)
				// if this is an activity, then use the activity as SLA target
				slaTargetReference = new SLATargetReference(4, Reference.getLocalReference(getDiagramId()), getFlowObjectId().getObjectId());
			else
				// not an activity: there is no SLA target to reference
				slaTargetReference = SLATargetReference.NONE;
		}
    	return slaTargetReference;
    }
    
    /**
     * Catches Exception coming from doWork method.
     * 
     * @param t Throwable (exception) to deliver to event
     */
    private WorkResult deliverException(Throwable t) throws TeamWorksException
    {
        // Always logs at SEVERE first. It returns a no-op result only when BPDEngineUtils hands
        // the throwable to one of the attached event children, and null otherwise.
        final String METHOD_NAME = "deliverException";
        if (logger.isLoggable(Level.FINE))
        {
            logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "deliverException(...) ");
        }

        logger.log(Level.SEVERE, "BPD_DELIVEREXCEPTION", t);

        List attachedEvents = this.getChildren();
        if (attachedEvents == null)
        {
            // A node with no children list has no event that could take the exception.
            return null;
        }

        if (BPDEngineUtils.tryToDeliverExceptionToEvent(this
                .findBPDExecutionContext(), attachedEvents, t))
        {
            return new NoOperationWorkResult();
        }
        else
        {
            return null;
        }
    }

    private boolean areEqual(Object obj1, Object obj2)
    {
        // A null-safe equality check. Two nulls are equal, and (null, "x") is not.
        if (obj1 == null && obj2 == null)
        {
            return true;
        }
        if (obj1 != null && obj2 != null)
        {
            return obj1.equals(obj2);
        }
        return false;
    }
    
    /**
     * Returns the worker associated with this node.
     */
    public BPDFlowComponentWorker getWorker() {
        return worker;
    }

    /**
     * The monitor event points of this node's activity.
     */
    public EventPoints getEventPoints()
    {
        return getEventPoints(getDiagram());
    }

    /**
     * The monitor event points of this node's activity in the diagram; they are enabled while the instance emits
     * monitor events.
     */
    public EventPoints getEventPoints(BPDBusinessProcessDiagram diagram)
    {
        // Builds a new set of event points from the execution context on each call.
        return new EventPoints(findBPDExecutionContext());
    }

    /**
     * The monitor event points an activity fires.
     */
    public static class EventPoints
    {
        public final MonitorEventPoint ACTIVITY_LOOP_CONDITION_FALSE;
        public final MonitorEventPoint ACTIVITY_LOOP_CONDITION_TRUE;
        public final MonitorEventPoint ACTIVITY_PARALLEL_INSTANCES_STARTED;
        public final MonitorEventPoint ACTIVITY_RESOURCE_ASSIGNED;
        public final MonitorEventPoint ACTIVITY_TERMINATED;

        /**
         * Binds each of the five activity event types to the same execution context.
         */
        EventPoints(BPDExecutionContext context)
        {
            ACTIVITY_LOOP_CONDITION_FALSE = new MonitorEventPoint(MonitorEventType.ACTIVITY_LOOP_CONDITION_FALSE, context);
            ACTIVITY_LOOP_CONDITION_TRUE = new MonitorEventPoint(MonitorEventType.ACTIVITY_LOOP_CONDITION_TRUE, context);
            ACTIVITY_PARALLEL_INSTANCES_STARTED = new MonitorEventPoint(MonitorEventType.ACTIVITY_PARALLEL_INSTANCES_STARTED, context);
            ACTIVITY_RESOURCE_ASSIGNED = new MonitorEventPoint(MonitorEventType.ACTIVITY_RESOURCE_ASSIGNED, context);
            ACTIVITY_TERMINATED = new MonitorEventPoint(MonitorEventType.ACTIVITY_TERMINATED, context);
        }
    }

    /**
     * Cancels the worker's work for this flow object.
     */
    protected void doCancelJobWithoutChildren() throws TeamWorksException
    {
        // Only the worker is told to cancel, through a context with no worker data. No child node
        // is touched here.
        BPDFlowObject flowObject = getFlowObject();
        BPDFlowComponentWorkerContext workerContext = this.createWorkerContext(null);
        worker.cancelWork(workerContext, flowObject.getComponent());
    }

    /**
     * @see com.alvilin.bpd.runtime.engine.BPDExecutionTreeNode#toXML()
     */
    @Override
    public Element toXML()
    {
        // Of the two flags, only jobDoWorkInitializationDone is written. For example, the output
        // is <job-do-work-initialization-done>true</job-do-work-initialization-done>.
        Element result = super.toXML();
        result.addContent(
                XMLUtilities.createElementWithText(
                        "job-do-work-initialization-done", 
                        String.valueOf(jobDoWorkInitializationDone)));
        return result;
    }

    public String getNodeName() throws TeamWorksException
    {
        // A localized label built from the flow object name.
        String name = getFlowObjectName();
        return Messages.getMessage(
                "bpd.runtime.engine.FlowObjectExecutionTreeNode.nodeLabel", 
                LocaleUtils.getCurrentUserLocale(), new Object[]{name});
    }

    /**
     * Transforms the computed value based on variable type.
     * 
     * If the type is STRING then return JavaScriptContext.toString(computedValue)
     * If the type is NUMBER then a new BigDecimal(JavaScriptContext.toString(computedValue))
     * must not throw a NumberFormatException; return Number.toString()
     * If the type is DATETIME then a TWDateSCR or Calendar value is formatted as a UTC date string
     * @param variableType
     * @param computedValue
     * @return transformed value
     * @throws TeamWorksException if unknown type or bad number value
     */
    private String transformComputedValue(Integer variableType, Object computedValue) throws TeamWorksException
    {
        final String METHOD_NAME = "transformComputedValue";
        if (logger.isLoggable(Level.FINE))
        {
            logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "transformComputedValue(" + computedValue + ")");
        }

        // Undefined and null both give null before the type is checked, so even an unknown type
        // with a null value does not throw.
        if (computedValue == JavaScriptContext.getUndefinedValue() || computedValue == null) 
        {
            return null;
        }
        
        if (variableType.equals(BPDTrackedField.STRING_TYPE))
        {
            // The value is turned into text by JavaScriptContext.toString.
            return JavaScriptContext.toString(computedValue);
        }
        else if (variableType.equals(BPDTrackedField.NUMBER_TYPE))
        {
            try
            {
                // The parse only validates the value. The returned text is the value's own
                // toString, so a Double 5.0 gives "5.0".
                new BigDecimal(JavaScriptContext.toString(computedValue));
            }
            catch (NumberFormatException e)
            {
                throw TeamWorksException.asTeamWorksException(e);
            }
            return computedValue.toString();
        }
        else if (variableType.equals(BPDTrackedField.DATETIME_TYPE))
        {
        	// Both TWDateSCR and java.util.Calendar are accepted as date values.
        	if (computedValue instanceof TWDateSCR)
        	{
        		// A TWDateSCR is read as epoch millis through JavaScript number conversion.
        		long millis = (long)JavaScriptContext.toNumber(computedValue);
                return getDateFormat().format(new Date(millis));
        	}
        	else if (computedValue instanceof Calendar)
        	{
        		long millis = ((Calendar)computedValue).getTimeInMillis();
                return getDateFormat().format(new Date(millis));
        	}
        	else
        	{
                // Any other value for a DATETIME field is rejected. addAutoTrackedValues logs this
                // and stores null.
                throw new TeamWorksException("VALUE_IS_NOT_A_DATE : " + computedValue);
        	}
        }
        else
        {
            // An unrecognized tracked field type is rejected here, and addAutoTrackedValues logs
            // it and stores null.
            throw new TeamWorksException("UNKNOWN_TRACKED_VARIABLE_TYPE : " + variableType);
        }
    }

    protected BigDecimal calculateSubDiagramId()
    {
        // Takes the parent's sub-diagram id, so this node must have a parent.
        return getParent().getSubDiagramId();
    }

	public Timestamp getCreateTime() {
		// Returns null until the first non-skipped doWork has run its initialization.
		return createTime;
	}

}
