package com.alvilin.data.criticalpath;

import java.io.Serializable;
import java.util.Calendar;

/**
 * The due-date data an instance holds for one of its activities: a priority id (-1 for none) and either a due
 * date or an increment (amount and DueDateSpecification increment unit).
 */
public class DueDateData implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * -1 when the activity has no priority.
     */
    private final int priorityId;
    /**
     * The calendars are kept as given, not copied, so a caller's change to one shows here.
     */
    private Calendar dueDate;
    private Calendar previousDueDate;
    /**
     * Used with incrType, a DueDateSpecification increment unit, when the due date is given as an
     * increment rather than a date.
     */
    private int incrAmount;
    private String incrType;

    public DueDateData(int priorityId, Calendar dueDate, Calendar previousDueDate, int incrAmount, String incrType) {
        this.priorityId = priorityId;
        this.dueDate = dueDate;
        this.previousDueDate = previousDueDate;
        this.incrAmount = incrAmount;
        this.incrType = incrType;
    }

    public int getPriorityId() {
        return priorityId;
    }

    public Calendar getDueDate() {
        return dueDate;
    }

    public void setDueDate(Calendar dueDate) {
        this.dueDate = dueDate;
    }

    public Calendar getPreviousDueDate() {
        return previousDueDate;
    }

    public void setPreviousDueDate(Calendar previousDueDate) {
        this.previousDueDate = previousDueDate;
    }

    public int getIncrAmount() {
        return incrAmount;
    }

    public void setIncrAmount(int incrAmount) {
        this.incrAmount = incrAmount;
    }

    public String getIncrType() {
        return incrType;
    }

    public void setIncrType(String incrType) {
        this.incrType = incrType;
    }
}
