/*
 * A marker for a diagram's view, with no methods declared.
 */
package com.alvilin.bpd.model.view;

public interface BPDViewBusinessProcessDiagram {
}
