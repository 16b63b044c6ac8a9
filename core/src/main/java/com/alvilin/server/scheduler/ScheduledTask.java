/*
 * Holds, as a mutable bean with no checks, the settings the scheduler reads for one task. Each
 * getter returns exactly what its setter last stored. Fields that are never set keep Java's
 * defaults: null for the objects, 0 for the ids and false for the flag.
 */
package com.alvilin.server.scheduler;

import java.util.Date;
import java.util.List;

/**
 * A task for the scheduler: when to run which exec class with which arguments, on which queue.
 */
public class ScheduledTask {
    private Date scheduledTime;
    private String repeatString;
    private String execClassName;
    private String arguments;
    private String description;
    /**
     * This is an int, so an unset calendar id reads as 0 rather than null.
     */
    private int blackoutCalendarId;
    /**
     * This is null until it is set, and EXECUTE_ONE_AFTER_BLACKOUT is the enum's only value.
     */
    private BlackoutBehavior blackoutBehavior;
    private int queueId;
    private boolean inClosingTransaction;
    /**
     * The setter stores the caller's list itself and the getter returns that same reference, so
     * later changes the caller makes to the list show through this task.
     */
    private List<String> keywords;

    public Date getScheduledTime() { return scheduledTime; }
    public void setScheduledTime(Date scheduledTime) { this.scheduledTime = scheduledTime; }
    public String getRepeatString() { return repeatString; }
    public void setRepeatString(String repeatString) { this.repeatString = repeatString; }
    public String getExecClassName() { return execClassName; }
    public void setExecClassName(String execClassName) { this.execClassName = execClassName; }
    public String getArguments() { return arguments; }
    public void setArguments(String arguments) { this.arguments = arguments; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public int getBlackoutCalendarId() { return blackoutCalendarId; }
    public void setBlackoutCalendarId(int blackoutCalendarId) { this.blackoutCalendarId = blackoutCalendarId; }
    public BlackoutBehavior getBlackoutBehavior() { return blackoutBehavior; }
    public void setBlackoutBehavior(BlackoutBehavior blackoutBehavior) { this.blackoutBehavior = blackoutBehavior; }
    public int getQueueId() { return queueId; }
    public void setQueueId(int queueId) { this.queueId = queueId; }
    public boolean isInClosingTransaction() { return inClosingTransaction; }
    public void setInClosingTransaction(boolean inClosingTransaction) { this.inClosingTransaction = inClosingTransaction; }
    public List<String> getKeywords() { return keywords; }
    public void setKeywords(List<String> keywords) { this.keywords = keywords; }
}
