/*
 * Builds and looks up business process diagram objects by handing persistence to a
 * BPDTransferDataHelperFactory and unwrapping each returned helper into its diagram with
 * getDiagram. Lookups, saves and removals pass their VersioningContext straight through. The
 * Reference overloads first resolve the reference into a context and ID pair. New diagrams get a
 * fresh identifier built from a VMID string and a new helper from the transfer factory.
 * getInstance keeps one shared instance, while the public constructors let callers supply their
 * own transfer factory.
 */
package com.alvilin.bpd.model.impl;

import com.lombardi.langutil.collections.CollectionsFactory;
import com.lombardi.langutil.templates.UnaryFunction;
import com.alvilin.bpd.model.bpmn.BpmnBusinessProcessDiagram;
import com.alvilin.bpd.model.bpmn.BpmnException;
import com.alvilin.bpd.model.view.BPDViewBusinessProcessDiagram;
import com.alvilin.client.persistence.BPDTransferDataHelper;
import com.alvilin.client.persistence.BPDTransferDataHelperFactory;
import com.alvilin.client.persistence.BpdParameterPO;
import com.alvilin.client.persistence.BpdParameterPOFactory;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;
import com.alvilin.client.persistence.common.ResolvedID;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.core.TeamWorksException;
import com.alvilin.logger.WLELoggerConstants;

import java.rmi.dgc.VMID;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BPDBusinessProcessDiagramFactory {
   private static Logger logger = Logger.getLogger(WLELoggerConstants.WLE_LOGGER, "WLEPIIMessages");
   private static final String CLASS_NAME = BPDBusinessProcessDiagramFactory.class.getName();
   /**
    * Set lazily by getInstance under the class lock and stays null until its first call.
    */
   private static BPDBusinessProcessDiagramFactory factory = null;
   private final BPDTransferDataHelperFactory bpdTransferFactory;

   /**
    * Synchronized so that concurrent first calls create only one shared instance. Instances made
    * through the public constructors are separate and are not tracked here.
    */
   public static synchronized BPDBusinessProcessDiagramFactory getInstance() {
      if (factory == null) {
         factory = new BPDBusinessProcessDiagramFactory();
      }

      return factory;
   }

   public BPDBusinessProcessDiagramFactory() {
      this(BPDTransferDataHelperFactory.getInstance());
   }

   public BPDBusinessProcessDiagramFactory(BPDTransferDataHelperFactory bpdTransferFactory) {
      this.bpdTransferFactory = bpdTransferFactory;
   }

   /**
    * Unwraps each helper returned for the context into its diagram, in iteration order. The list
    * is presized to the helper count.
    */
   public List<BPDBusinessProcessDiagramImpl> findAll(VersioningContext context) throws BpmnException, TeamWorksException {
      Collection<BPDTransferDataHelper> bpds = this.bpdTransferFactory.findAll(context);
      List<BPDBusinessProcessDiagramImpl> results = CollectionsFactory.newArrayList(bpds.size());

      for (BPDTransferDataHelper bpd : bpds) {
         results.add(bpd.getDiagram());
      }

      return results;
   }

   /**
    * Persists the helper that the diagram wraps. The modification date is read from that helper
    * only after save returns, then copied onto the diagram.
    */
   public void save(VersioningContext context, BPDBusinessProcessDiagramImpl diagram) throws TeamWorksException {
      BPDTransferDataHelper po = diagram.getBusinessProcessDiagramPo();
      this.bpdTransferFactory.save(context, po);
      diagram.setModificationDate(po.getLastModified());
   }

   public BPDBusinessProcessDiagramImpl findByPrimaryKey(VersioningContext context, Reference<POType.BPD> ref) throws TeamWorksException {
      // Resolving can give a different versioning context from the one passed in, so the lookup
      // uses the resolved context rather than the caller's. It always allows the cache.
      ResolvedID<POType.BPD> rid = Reference.resolve(context, ref);
      return this.findByPrimaryKey(rid.getVersioningContext(), rid.getId(), true);
   }

   public BPDBusinessProcessDiagramImpl findByPrimaryKey(VersioningContext context, ID<POType.BPD> id) throws TeamWorksException {
      return this.findByPrimaryKey(context, id, true);
   }

   /**
    * useCache goes through to the transfer factory unchanged. The two shorter overloads always
    * pass true.
    */
   public BPDBusinessProcessDiagramImpl findByPrimaryKey(VersioningContext context, ID<POType.BPD> id, boolean useCache) throws TeamWorksException {
      BPDTransferDataHelper restoredPo = this.bpdTransferFactory.findByPrimaryKey(context, id, useCache);
      BPDBusinessProcessDiagramImpl result = restoredPo.getDiagram();
      if (logger.isLoggable(Level.FINE)) {
         logger.logp(Level.FINE, CLASS_NAME, "findByPrimaryKey", "END: findByPrimaryKey(), result = " + result);
      }

      return result;
   }

   /**
    * Uses the transfer factory's to-modify lookup instead of the plain one and takes no cache
    * flag.
    */
   public BPDBusinessProcessDiagramImpl findByPrimaryKeyToModify(VersioningContext context, ID<POType.BPD> id) throws TeamWorksException {
      String METHOD_NAME = "findByPrimaryKeyToModify";
      BPDTransferDataHelper restoredPo = this.bpdTransferFactory.findByPrimaryKeyToModify(context, id);
      BPDBusinessProcessDiagramImpl result = restoredPo.getDiagram();
      if (logger.isLoggable(Level.FINE)) {
         logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "END: findByPrimaryKeyToModify(), result = " + result);
      }

      return result;
   }

   public BPDBusinessProcessDiagramImpl findByName(VersioningContext context, String processName) throws TeamWorksException {
      String METHOD_NAME = "findByName";
      BPDTransferDataHelper restoredPo = this.bpdTransferFactory.findByName(context, processName);
      // If the name lookup returns no helper, this method returns null.
      if (restoredPo != null) {
         BPDBusinessProcessDiagramImpl result = restoredPo.getDiagram();
         if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "END: findByPrimaryKey(), result = " + result);
         }

         return result;
      } else {
         return null;
      }
   }

   public List<BPDBusinessProcessDiagramImpl> findByGuid(VersioningContext context, String processGuid) throws TeamWorksException {
      final BPDTransferDataHelper po = this.bpdTransferFactory.findByGuid(context, processGuid);
      // Wraps the single helper in a one-element list and maps it to its diagram, so the returned
      // list always has exactly one element.
      List<BPDTransferDataHelper> pos = Collections.singletonList(po);
      return CollectionsFactory.transformCollection(pos, new UnaryFunction<BPDTransferDataHelper, BPDBusinessProcessDiagramImpl, RuntimeException>() {
         @Override
         public BPDBusinessProcessDiagramImpl execute(BPDTransferDataHelper o) {
            return o.getDiagram();
         }
      });
   }

   /**
    * Removes by the diagram's ID alone and delegates to the ID overload.
    */
   public void remove(VersioningContext context, BPDBusinessProcessDiagramImpl diagram) throws TeamWorksException {
      this.remove(context, diagram.getId());
   }

   public void remove(VersioningContext context, ID<POType.BPD> pk) throws TeamWorksException {
      this.bpdTransferFactory.remove(context, pk);
   }

   /**
    * Parameters come from the parameter factory's shared instance, using the resolved context and
    * ID rather than bpdTransferFactory.
    */
   public List<BpdParameterPO> getParameters(VersioningContext context, Reference<POType.BPD> ref) throws TeamWorksException {
      ResolvedID<POType.BPD> resolved = Reference.resolve(context, ref);
      return BpdParameterPOFactory.getInstance().findByBpdId(resolved.getVersioningContext(), resolved.getId());
   }

   public synchronized BpmnBusinessProcessDiagram createDiagram() {
      // Pairs a fresh ID with a new helper from the transfer factory. The ID is created before the
      // helper is attached.
      BPDBusinessProcessDiagramImpl diagram = new BPDBusinessProcessDiagramImpl(this.getNextId());
      diagram.setBusinessProcessDiagramPo(this.bpdTransferFactory.createBusinessProcessDiagram());
      return diagram;
   }

   public synchronized BPDViewBusinessProcessDiagram createDiagram(String name, int width, int height) throws BpmnException {
      // The cast holds because the no-argument createDiagram always builds a
      // BPDBusinessProcessDiagramImpl.
      BPDBusinessProcessDiagramImpl diagram = (BPDBusinessProcessDiagramImpl)this.createDiagram();
      diagram.setName(name);
      diagram.getDimension().setWidth(width);
      diagram.getDimension().setHeight(height);
      return diagram;
   }

   public synchronized BPDObjectIdImpl getNextId() {
      // IDs take the form "bpdid:" followed by the VMID string. VMID is designed to be unique
      // across Java virtual machines, so no counter or stored state is needed.
      return new BPDObjectIdImpl("bpdid:" + (new VMID()).toString());
   }

   public synchronized void resetPoCache() {
      // Holds no cache of its own and only asks the transfer factory to clear its cache.
      this.bpdTransferFactory.resetPoCache();
   }
}
