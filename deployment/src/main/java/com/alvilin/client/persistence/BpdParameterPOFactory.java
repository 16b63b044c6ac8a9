/*
 * Lists a BPD's input and output parameters by filtering the variables of the default pool of the
 * diagram that BPDTransferDataHelperFactory finds.
 */
package com.alvilin.client.persistence;

import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.core.TeamWorksException;

import java.util.ArrayList;
import java.util.List;

public class BpdParameterPOFactory {
    private static final BpdParameterPOFactory instance = new BpdParameterPOFactory();

    public static BpdParameterPOFactory getInstance() {
        return instance;
    }

    /** The input and output parameters of the BPD stored in the context. */
    public List<BpdParameterPO> findByBpdId(VersioningContext context, ID<POType.BPD> bpdId) throws TeamWorksException {
        List<BpdParameterPO> parameters = new ArrayList<BpdParameterPO>();
        // The lookup may be answered from the cache; a BPD missing from the context throws
        // TeamWorksException.
        for (BpdParameterPO variable : BPDTransferDataHelperFactory.getInstance().findByPrimaryKey(context, bpdId, true)
                .getDiagram().getDefaultPool().getVariables()) {
            // A variable that is both input and output is added once; variables that are neither
            // are left out.
            if (variable.isInput() || variable.isOutput()) {
                parameters.add(variable);
            }
        }
        return parameters;
    }
}
