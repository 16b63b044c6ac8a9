/*
 * Marker interface with no methods, implemented by the diagram class.
 */
package com.alvilin.bpd.model.bpmn;

public interface BpmnBusinessProcessDiagram {
}
