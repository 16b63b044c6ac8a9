/*
 * Tests that a service stored as XML in a snapshot is read back as a TWProcess with its type,
 * variables and items, and that BasedReference rebases a local reference onto a dependency path.
 * The service element is put into the versioned snapshot context under an id and a name, and then
 * found by that reference through TWProcessFactory.
 */
package com.alvilin.client.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvilin.client.persistence.common.BasedReference;
import com.alvilin.client.persistence.common.DependencyPath;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.component.scaconnector.persistence.SCAConnector;
import com.alvilin.server.ejb.persistence.versioning.VersionedAccess;

import java.io.StringReader;
import java.util.Arrays;

import org.jdom.input.SAXBuilder;
import org.junit.Test;

public class TWProcessTest {
    @Test
    public void aServiceIsReadFromItsElementAndABasedReferenceFromTheRoot() throws Exception {
        VersioningContext context = VersioningContext.forSnapshot(ID.get(POType.Snapshot, "svc"));
        // Stores the service element in snapshot "svc" under id s and name Order. It holds one
        // variable and one SCAConnector item.
        VersionedAccess.get().getSnapshotContext(context.getSnapshotId()).put(POType.TWProcess, ID.get(POType.TWProcess, "s"),
                "Order", new SAXBuilder().build(new StringReader("<TWProcess type='SCA'><variable id='v' name='isImplemented' "
                + "default='false'/><item component='SCAConnector' asyncInvocation='true' operationStyle='0'/></TWProcess>"))
                .getRootElement());
        // A local reference, with no dependency path, to the stored service.
        Reference<POType.TWProcess> ref = POType.TWProcess.cast(Reference.getLocalReference(ID.get(POType.TWProcess, "s")));

        DependencyPath path = new DependencyPath(Arrays.asList(ID.get(POType.ProjectDependency, "d")));
        // The based reference carries the given dependency path, not the local reference's empty
        // one.
        assertEquals(path, BasedReference.get(context, path, ref).getReference().getDependencyPath());
        // A null reference yields null rather than an exception.
        assertNull(BasedReference.get(context, path, null));

        TWProcess process = TWProcessFactory.getInstance().findByPrimaryKey(context, ref);
        // The XML type attribute SCA maps to the SCA service type.
        assertEquals(TWProcess.ServiceType.SCA.getType(), process.getProcessType());
        TWProcessVariable variable = process.getProcessVariables().get(0);
        // The default is read as the plain string false.
        assertEquals("isImplemented=false", variable.getName() + "=" + variable.getDefaultValue());
        // The variable can also be found as a process parameter under its XML id v.
        assertEquals(variable, process.getParameterById(ID.get(POType.ProcessParameter, "v")));
        assertEquals("SCAConnector", process.getProcessItems().get(0).getTWComponentName());
        SCAConnector connector = (SCAConnector) process.getProcessItems().get(0).getTWComponentPO();
        // The item's attributes are read into the connector: asyncInvocation becomes a true flag
        // and operationStyle becomes the number 0.
        assertTrue(connector.getIsAsyncInvocation() && connector.getOperationStyle().intValue() == 0);
    }
}
