/*
 * Wraps a BPD's XML element and builds its diagram on first use, so the id and name come from the
 * diagram and the superclass only gets a null id. The storing code calls stored to record the
 * versioning context, the version summary id and a modification time. The diagram can be replaced
 * for diagrams not built from XML.
 */
package com.alvilin.client.persistence;

import com.alvilin.bpd.model.impl.BPDBusinessProcessDiagramImpl;
import com.alvilin.client.persistence.common.AbstractPO;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.mixin.NamedPO;
import com.alvilin.client.persistence.common.mixin.VersionedPO;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.core.TWUUID;

import java.sql.Timestamp;

import org.jdom.Element;

/**
 * A stored BPD: its XML (the &lt;BPD&gt; element of a package) and the diagram built from it.
 */
public class BPDTransferDataHelper extends AbstractPO<POType.BPD> implements VersionedPO, NamedPO {
    private static final long serialVersionUID = 1L;

    private final Element bpd;
    /**
     * Transient, so it is null after deserialization and getDiagram rebuilds it from the kept
     * element.
     */
    private transient BPDBusinessProcessDiagramImpl diagram;
    private TWUUID versionSummaryId;
    private Timestamp lastModified;
    private VersioningContext versioningContext;

    public BPDTransferDataHelper(Element bpdElement) {
        super(null);
        bpd = bpdElement;
    }

    /**
     * Synchronized together with setDiagram, so concurrent first callers build only one diagram;
     * the helper passes itself to the diagram as its owner.
     */
    public synchronized BPDBusinessProcessDiagramImpl getDiagram() {
        if (diagram == null) {
            diagram = new BPDBusinessProcessDiagramImpl(bpd, this);
        }
        return diagram;
    }

    /** For a new diagram, which is not built from XML. */
    public synchronized void setDiagram(BPDBusinessProcessDiagramImpl diagram) {
        // Replaces any diagram already built; passing null makes the next getDiagram rebuild from
        // the element.
        this.diagram = diagram;
    }

    @Override
    public ID<POType.BPD> getId() {
        // Builds the diagram if it has not been built yet, so asking for the id can trigger
        // parsing of the XML.
        return getDiagram().getId();
    }

    public String getName() {
        return getDiagram().getName();
    }

    public TWUUID getVersionSummaryId() {
        return versionSummaryId;
    }

    public Timestamp getLastModified() {
        return lastModified;
    }

    public VersioningContext getVersioningContext() {
        return versioningContext;
    }

    void stored(VersioningContext context, TWUUID versionSummaryId) {
        this.versioningContext = context;
        this.versionSummaryId = versionSummaryId;
        // Uses the current system time, so lastModified stays null until stored has been called
        // once.
        lastModified = new Timestamp(System.currentTimeMillis());
    }
}
