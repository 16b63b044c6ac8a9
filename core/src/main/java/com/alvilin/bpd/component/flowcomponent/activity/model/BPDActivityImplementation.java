package com.alvilin.bpd.component.flowcomponent.activity.model;

/**
 * What an activity does: a task, a script, a linked, embedded or event sub-process.
 */
public interface BPDActivityImplementation {
}
