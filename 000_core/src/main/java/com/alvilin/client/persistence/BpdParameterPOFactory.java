package com.alvilin.client.persistence;

import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.core.TeamWorksException;
import com.alvilin.server.ejb.persistence.versioning.POVersionSummary;
import com.alvilin.server.ejb.persistence.versioning.VersionedAccess;

import java.util.ArrayList;
import java.util.List;

public class BpdParameterPOFactory {
    private static final BpdParameterPOFactory instance = new BpdParameterPOFactory();

    public static BpdParameterPOFactory getInstance() {
        return instance;
    }

    /** The input and output parameters of the BPD stored in the context. */
    public List<BpdParameterPO> findByBpdId(VersioningContext context, ID<POType.BPD> bpdId) throws TeamWorksException {
        POVersionSummary summary = context.getSnapshotId() == null ? null
                : VersionedAccess.get().getSnapshotContext(context.getSnapshotId()).getPOVersionSummary(bpdId);
        if (summary == null) {
            throw new TeamWorksException("The BPD " + bpdId + " is not in " + context);
        }
        List<BpdParameterPO> parameters = new ArrayList<BpdParameterPO>();
        for (BpdParameterPO variable : ((BPDTransferDataHelper) summary.getPO()).getDiagram().getDefaultPool().getVariables()) {
            if (variable.isInput() || variable.isOutput()) {
                parameters.add(variable);
            }
        }
        return parameters;
    }
}
