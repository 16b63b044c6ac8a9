package com.alvilin.client.persistence;

import com.alvilin.bpd.model.impl.BPDXml;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * An external activity of a snapshot: &lt;ExternalActivity id name&gt; with a &lt;variable&gt; per parameter,
 * written like a BPD's variable (kind="input" for an input).
 */
public class ExternalActivity {
    private final List<BpdParameterPO> parameters = new ArrayList<BpdParameterPO>();

    ExternalActivity(Element activity) {
        // Parameters keep the order in which BPDXml.children returns the variables.
        for (Element variable : BPDXml.children(activity, "variable")) {
            parameters.add(new BpdParameterPO(variable));
        }
    }

    /**
     * The input parameter with the id, or null.
     */
    public BpdParameterPO findInputParameter(ID<POType.ProcessParameter> parameterId) {
        for (BpdParameterPO parameter : parameters) {
            // Parameters without an id are skipped, and output-only or private ones are never
            // found. A null parameterId always gives null.
            if (parameter.isInput() && parameter.getId() != null && parameter.getId().equals(parameterId)) {
                return parameter;
            }
        }
        return null;
    }
}
