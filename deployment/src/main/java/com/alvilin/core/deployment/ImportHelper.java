package com.alvilin.core.deployment;

import com.lombardi.langutil.collections.CollectionsFactory;
import com.lombardi.langutil.templates.UnaryFunction;
import com.alvilin.bpd.model.impl.BPDBusinessProcessDiagramFactory;
import com.alvilin.bpd.runtime.engine.message.DefaultMessageRoutingCache;
import com.alvilin.bpd.runtime.engine.message.MessageRoutingCache;
import com.alvilin.client.SystemToolkit;
import com.alvilin.client.delegate.ClientServicesDelegateFactory;
import com.alvilin.client.delegate.ParticipantGroupsDelegateFactory;
import com.alvilin.client.delegate.PersistenceServicesDelegate;
import com.alvilin.client.delegate.PersistenceServicesDelegateFactory;
import com.alvilin.client.delegate.RuntimeServicesDelegateFactory;
import com.alvilin.client.persistence.BranchFactory;
import com.alvilin.client.persistence.Installation;
import com.alvilin.client.persistence.InstallationFactory;
import com.alvilin.client.persistence.InstallationStatus;
import com.alvilin.client.persistence.ProjectDefaults;
import com.alvilin.client.persistence.ProjectDefaultsFactory;
import com.alvilin.client.persistence.ProjectDependency;
import com.alvilin.client.persistence.ProjectDependencyFactory;
import com.alvilin.client.persistence.ProjectFactory;
import com.alvilin.client.persistence.Snapshot;
import com.alvilin.client.persistence.SnapshotFactory;
import com.alvilin.client.persistence.common.DependencyPath;
import com.alvilin.client.persistence.common.ID;
import com.alvilin.client.persistence.common.POType;
import com.alvilin.client.persistence.common.Reference;
import com.alvilin.client.persistence.common.versioning.ReferenceHelper;
import com.alvilin.client.persistence.common.versioning.VersioningContext;
import com.alvilin.client.security.LibraryAuthorizationImpl;
import com.alvilin.client.security.LibraryAuthorizationPolicy;
import com.alvilin.core.Registry;
import com.alvilin.core.TWUUID;
import com.alvilin.core.TeamWorksException;
import com.alvilin.core.TeamWorksRunnable;
import com.alvilin.core.TeamWorksRuntimeException;
import com.alvilin.core.TrackingUUID;
import com.alvilin.core.UtilityAllCore;
import com.alvilin.core.config.TWConfiguration;
import com.alvilin.core.security.UserPrincipal;
import com.alvilin.expimp.ExportImportManager;
import com.alvilin.expimp.ImportResult;
import com.alvilin.expimp.pack.ExportImportPackage;
import com.alvilin.expimp.pack.ExportImportPackageReader;
import com.alvilin.instrumentation.ProcessServerInstrumentations;
import com.alvilin.logger.WLELoggerConstants;
import com.alvilin.schema.teamworks.x700.xpackage.ArrayOfPackageDependency;
import com.alvilin.schema.teamworks.x700.xpackage.Branch;
import com.alvilin.schema.teamworks.x700.xpackage.PackageDependency;
import com.alvilin.schema.teamworks.x700.xpackage.PackageDescriptor;
import com.alvilin.schema.teamworks.x700.xpackage.Project;
import com.alvilin.server.PsRegistryConstants;
import com.alvilin.server.RegistryConstants;
import com.alvilin.server.SecurityContext;
import com.alvilin.server.core.cache.RepositoryDataCache;
import com.alvilin.server.ejb.persistence.FindByProjectIdFilter;
import com.alvilin.server.ejb.persistence.SortedFilter;
import com.alvilin.server.ejb.persistence.versioning.BranchCreationDetails;
import com.alvilin.server.ejb.persistence.versioning.MutableSnapshotContext;
import com.alvilin.server.ejb.persistence.versioning.POVersionSummary;
import com.alvilin.server.ejb.persistence.versioning.VersionedAccess;
import com.alvilin.utility.WLELoggerUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Imports deployment packages and snapshot packages into the repository. This creates or updates
 * projects, branches and snapshots, and then makes the imported snapshots available to the
 * runtime.
 */
public class ImportHelper
{

  private static Logger logger = Logger.getLogger( WLELoggerConstants.WLE_LOGGER, "WLEPIIMessages" );
  private static final String CLASS_NAME = ImportHelper.class.getName();


  /**
   *
   * @param archive        The deployment package to import.
   * @param assignNewIds   If true, a new ID is generated for the application snapshot.
   * @param generatedBranchIdSet  If not null, supplies the branch ids in order: one for each toolkit, then one
   *                              for the application project.
   * @return  A versioning context of the imported snapshot.
   */
  public static VersioningContext importDeploymentPackage(ExportImportPackage archive, boolean assignNewIds,
      Set<ID<POType.Branch>> generatedBranchIdSet) throws TeamWorksException {

    VersioningContext importedContext = null;
    
    ID<POType.Snapshot> snapshotId = null;
    
    // The reader is closed in the outer finally block, so it is released even when the descriptor
    // cannot be read or an import fails.
    ExportImportPackageReader reader = archive.createReader();

    try {
      PackageDescriptor descriptor;
      int period = ProcessServerInstrumentations.prepareDeploymentPackage.begin();
      try {
        descriptor = reader.getDescriptor();
      }
      finally {
        ProcessServerInstrumentations.prepareDeploymentPackage.end( period );
      }

      // With new ids there is nothing to clash with. Otherwise a snapshot with the package's id
      // that is already installed is refused here. One that is present but not installed passes on
      // to importDeployedSnapshot, which may reactivate it.
      if( !assignNewIds ) {
        snapshotId = POType.Snapshot.cast(ID.fromExternalString(descriptor.getTarget().getSnapshot().getId() ));
        Snapshot snapshot = SnapshotFactory.getInstance().findQuietlyByPrimaryKey( snapshotId );
        if( snapshot != null && snapshot.getIsInstalled() ) throw new TeamWorksException( "The snapshot you are trying to import is already present on this server." );
      }

      // Resets stay suspended for the whole toolkit-and-application import. The matching
      // resumeResets is in a finally block, so a failed import cannot leave them suspended.
      RepositoryDataCache.suspendResets();
      try {
    // Import the toolkits, if any, embedded within the package.
        Iterator<ID<POType.Branch> > iter = null;
        // Ids are taken in the set's iteration order. The set needs at least one id per embedded
        // toolkit plus one for the application, or next() throws NoSuchElementException.
        if ( generatedBranchIdSet != null ) {
          iter = generatedBranchIdSet.iterator();
        }
        List<ExportImportPackageReader> toolkit_readers = reader.getAllToolkitReaders();
        for( ExportImportPackageReader toolkitReader : toolkit_readers ) {
          try {
            ID<POType.Branch> branchId = null;
            if ( iter != null ) {
              branchId = iter.next();
            }
            // Toolkits never get new ids. If one is already present, it is skipped and the import
            // carries on.
            importDeployedSnapshot( toolkitReader, false, true, branchId );
           try
			{
				// Waits one second after each toolkit import. An interrupt ends the wait early and
				// restores the thread's interrupt flag, so callers can still see it.
				Thread.sleep(1000);
			} 
			catch (InterruptedException e) 
			{
				Thread.currentThread().interrupt();
			}
          }
          finally {
            toolkitReader.close();
          }
        }

        // Import the application project.
        ID<POType.Branch> branchId = null;
        if ( iter != null ) {
          branchId = iter.next();
        }
        // The descriptor decides whether the application project itself is stored as a toolkit.
        importedContext = importDeployedSnapshot( reader,  assignNewIds,descriptor.getTarget().getProject().getIsToolkit(),
            branchId);
        // With new ids, the snapshot id is only known after the import.
        if( assignNewIds ) {
          snapshotId = importedContext.getSnapshotId();
        }
      }
      finally {
        RepositoryDataCache.resumeResets();
      }
    }
    finally {
      reader.close();
    }
    
    // If we just imported the first snapshot in the project, set it as default.
    if(snapshotId!=null){
    	// The count below uses no versioning context, so it covers every snapshot of the project
    	// on this server.
    	Snapshot snapshot = SnapshotFactory.getInstance().findQuietlyByPrimaryKey( snapshotId );
    	ID<POType.Project> projectId = snapshot.getProjectId();
        SortedFilter projectSortedFilter = new SortedFilter();
        projectSortedFilter.addExtraFilter( new FindByProjectIdFilter( projectId ) );
        List<Snapshot> snapshotsInProject = getPersistenceDelegate().findByFilter( VersioningContext.none(), POType.Snapshot, projectSortedFilter );
    	
        //set the imported snapshot as the default one if it is the single snapshot in the process app
        if(snapshotsInProject.size()==1){
        	snapshot.setIsDefault( true );
        	com.alvilin.client.persistence.SnapshotFactory.getInstance().save( snapshot );
        	// reset the routing cache so it picks up the new default snapshot
        	MessageRoutingCache routingCache = (MessageRoutingCache)Registry.getInstance().getObject( PsRegistryConstants.MESSAGE_ROUTING_CACHE );
        	((DefaultMessageRoutingCache)routingCache).resetCache();
        }
    	
    }
    
    // Reset the BPD cache after every import.
    BPDBusinessProcessDiagramFactory.getInstance().resetPoCache();
    
    // The importedContext holds the application snapshot imported last; it is null if that snapshot was
    // already present.
    return importedContext;
  }

  /**
   * Imports one snapshot from a deployment package. Returns null without importing when a snapshot
   * with the package's id is already present. Throws if its installation failed, or if it is an
   * application snapshot that is already installed.
   */
  private static VersioningContext importDeployedSnapshot(ExportImportPackageReader reader, boolean assignNewIds,
       boolean isToolkit, ID<POType.Branch> branchId) throws TeamWorksException {

    final com.alvilin.schema.teamworks.x700.xpackage.Snapshot xmlSnapshot = reader.getDescriptor().getTarget().getSnapshot();
    final Project xmlProject = reader.getDescriptor().getTarget().getProject();
    final String snapshotName = xmlSnapshot.getName();
    final String snapshotDescription = xmlSnapshot.isSetDescription() ? xmlSnapshot.getDescription() : null;
    final String snapshotAcronym = xmlSnapshot.getAcronym();
    ID<POType.Snapshot> snapshotId;

    if(!assignNewIds) {
      // Do nothing if the snapshot is already imported
      snapshotId = POType.Snapshot.cast(ID.fromExternalString(xmlSnapshot.getId() ));
      final Snapshot foundSnapshot = SnapshotFactory.getInstance().findQuietlyByPrimaryKey( snapshotId );

      if ( foundSnapshot != null ) {
        // A snapshot whose installation failed is not taken as imported.
        final Installation foundInstallation = InstallationFactory.getInstance().findBySnapshotId( snapshotId );
        // This check runs before the toolkit and application cases split, so a failed installation
        // blocks both kinds.
        if ( foundInstallation != null && InstallationStatus.Failed.getStatusCode() == foundInstallation.getStatus().intValue() ) {
          throw new TeamWorksException( "The installation of the snapshot with id " + ID.toExternalString( snapshotId ) + " failed on this server" );
        }
        if ( ! isToolkit ) {
          // This is an application. Do the following:

          // If the snapshot is not installed, then check to make sure it's not 
          // in the middle of an installation. If not the case, then ensure that the  
          // snapshot is "active".
          // 
          // If the snapshot is already installed, we throw an error.
          if ( ! foundSnapshot.getIsInstalled() ) {
            final Installation installationStatus =
               InstallationFactory.getInstance().findBySnapshotId( snapshotId );
            // Only a snapshot with no installation record, or one installed successfully, is
            // activated. A record in any other state leaves the snapshot untouched.
            if ( installationStatus == null
                  ||
                 InstallationStatus.InstalledSuccessfully.getStatusCode() ==
                   installationStatus.getStatus().intValue() )
            {
              // The activation time is stamped only when the snapshot goes from inactive to
              // active, so an earlier activation time is kept.
              if ( ! foundSnapshot.getIsActive() ) {
                foundSnapshot.setActivatedOn(
                  new Timestamp( UtilityAllCore.getCurrentCalendar().getTimeInMillis() ) );
              }
              foundSnapshot.setIsActive( true );
              SnapshotFactory.getInstance().save( foundSnapshot );
            }
          }
          else {
            final TeamWorksException teamWorksException =
              new TeamWorksException( "A snapshot with id " + ID.toExternalString( snapshotId ) +
                   " is already present on this server" );
            throw teamWorksException;
          }

          return null;
        }

        // Toolkit snapshot already present, carry on with other toolkits
        return null;
      }
    }
    else {
      snapshotId = TWUUID.newID(POType.Snapshot);
    }

    final ID<POType.Project> projectId = POType.Project.cast(ID.fromExternalString(xmlProject.getId() ));
    final String projectName = xmlProject.getName();
    final String projectShortName = xmlProject.getShortName();
    final String projectDescription = xmlProject.isSetDescription() ? xmlProject.getDescription() : null;

    // Snapshot names must be unique within a project short name. The error code lets callers
    // recognise this case.
    final Snapshot sameNameSN = SnapshotFactory.getInstance().
              findByNameInProject( projectShortName, snapshotName );
    if ( sameNameSN != null ) {
      final TeamWorksException ex = new TeamWorksException( "The snapshot with name " +
                    snapshotName + " of project application " + projectName + " is already present on this server" );
      ex.setErrorCodeString( "PROCESS_SERVER_SRC_CLNT_SNAPSHOT_ALREADY_PRESENT_ON_SRVR" );
      throw ex;
    }

    final ID<POType.Branch> originalBranchId = POType.Branch.cast(ID.fromExternalString(
        reader.getDescriptor().getTarget().getBranch().getId() ));

    boolean isHidden = false;
    if( xmlProject.isSetIsHidden() ) {
      isHidden = xmlProject.getIsHidden();
    }
    
    boolean isSystem = false;
    if( xmlProject.isSetIsSystem() ) {
    	isSystem = xmlProject.getIsSystem();
    }

    final com.alvilin.client.persistence.Project project =
        ProjectFactory.getInstance().findQuietlyByPrimaryKey( projectId, false );
    final BranchCreationDetails details;
    if( project == null ) {
      // For a new project, the snapshot name is also used as the branch name and the acronym, and
      // the branch has no description.
      details = BranchCreationDetails.forNewProjectWithInitialSnapshotId( projectId,
          projectName, projectShortName, projectDescription, isToolkit, isHidden, isSystem, branchId, snapshotName, null,
          snapshotId, new UserPrincipal( ((SecurityContext)Registry.getInstance().
                  getObject(RegistryConstants.SECURITY_CONTEXT)).getCurrentUserId(),
                  ((SecurityContext)Registry.getInstance().
                  getObject(RegistryConstants.SECURITY_CONTEXT)).getCurrentUsername() ), snapshotName);
    } else {
      boolean projectModified = false ;
      if ( ! projectName.equals(project.getName())) {
        project.setName( projectName );
        projectModified = true;
      }
      // A new short name is taken only if no project uses it yet. Otherwise the existing short
      // name is kept without an error.
      if ( ! projectShortName.equals(project.getShortName())) {
        final com.alvilin.client.persistence.Project projectTemp =
                ProjectFactory.getInstance().findByShortName( projectShortName);
        
        if( projectTemp == null )

        {
          project.setShortName( projectShortName );
          projectModified = true;
        }
      }
      if( isToolkit != project.getIsToolkit() ) {
        project.setIsToolkit( isToolkit );
        projectModified = true;
      }
      if( isHidden != project.getIsHidden() ) {
        project.setIsHidden( isHidden );
        projectModified = true;
      }
      if( isSystem != project.getIsSystem() ) {
            	project.setIsSystem( isSystem );
            	projectModified = true;
      }
      // Deployment always adds a new branch to an existing project, so branching is switched on
      // first.
      if( ! project.getIsBranchingEnabled() ) {
        project.setIsBranchingEnabled( true );
        projectModified = true;
      }
      if( projectModified ) {
        ProjectFactory.getInstance().internalSave( project );
      }

      details = BranchCreationDetails.forBaselessBranchWithInitialSnapshotId( project.getId(), snapshotName,
         snapshotId, branchId);
    }

    // Create the new branch with its snapshot and import the contents into the snapshot.
    VersionedAccess.get().createNewBranch( details, new TeamWorksRunnable()
    {
      public void run() throws TeamWorksException {
        VersioningContext context = VersionedAccess.get().getThreadVersioningContext();
        MutableSnapshotContext snapshotContext =
             VersionedAccess.get().getThreadMutableSnapshotContext();
        // The snapshot metadata comes from the package, including its repository branch id and
        // original creation date, not from this server.
        snapshotContext.setSnapshotNameAndAcronym(snapshotName, snapshotAcronym);
        snapshotContext.setSnapshotDescription( snapshotDescription );
        snapshotContext.setSnapshotRepositoryBranchID( originalBranchId );
        snapshotContext.setOriginalSnapshotCreationDate(
            UtilityAllCore.toTimestamp( xmlSnapshot.getOriginalCreationDate() ) );
        // Dependencies are saved before addProjectDefaults, because that method reads them back to
        // find the system-data dependency.
        addDependencies( context, reader.getDescriptor().getDependencies() );
        importSnapshotContents( context, reader );

        addProjectDefaults( context );

        int period = ProcessServerInstrumentations.participantGroupCreation.begin();
        try {
          // Participant groups are created, then the snapshot is exposed, then tracking
          // definitions are sent. Each failure is logged and rethrown with the localized message
          // and the cause, so the branch creation fails as well.
          ParticipantGroupsDelegateFactory.getInstance().newInstance().createParticipantGroups(
            VersioningContext.forSnapshot(snapshotContext.getSnapshotId()) );
        }
        catch(TeamWorksException e) {
          logger.log(Level.SEVERE, "server.ejb.runtime.deploy.createParticipantGroupsFailed", e);
          final String msg = WLELoggerUtils.getMessage(logger,"server.ejb.runtime.deploy.createParticipantGroupsFailed");
          final String message = msg + " Details: " + e.getMessage();
          throw new TeamWorksException(message, e);
        }
        finally {
          ProcessServerInstrumentations.participantGroupCreation.end( period );
        }

        period = ProcessServerInstrumentations.exposingSnapshot.begin();
        try {
          RuntimeServicesDelegateFactory.getInstance().newInstance().expose(
              VersioningContext.forSnapshot(snapshotContext.getSnapshotId()) );
        }
        catch(TeamWorksException e) {
          logger.log(Level.SEVERE, "server.ejb.runtime.deploy.exposeSnapshotFailed", e);
          final String msg = WLELoggerUtils.getMessage(logger,"server.ejb.runtime.deploy.exposeSnapshotFailed");
          final String message = msg + " Details: " + e.getMessage();
          throw new TeamWorksException(message, e);
        }
        finally {
          ProcessServerInstrumentations.exposingSnapshot.end( period );
        }

        // Tracking definitions are sent only when performance server communication is enabled.
        if(TWConfiguration.getInstance().getCommon().getPerformanceServerCommunication().isEnabled()) {
          period = ProcessServerInstrumentations.sendTrackingDefnition.begin();
          try{
            ClientServicesDelegateFactory.getInstance().newInstance().
                sendTrackingDefinitions(VersioningContext.forSnapshot(snapshotContext.getSnapshotId()), TrackingUUID.getNextTrackingUUID());
          }catch(TeamWorksException e) {
            logger.log(Level.SEVERE, "server.ejb.runtime.deploy.sendTrackingDefinitionsFailed", e);
            final String msg = WLELoggerUtils.getMessage(logger,"server.ejb.runtime.deploy.sendTrackingDefinitionsFailed");
            final String message = msg + " Details: " + e.getMessage();
            throw new TeamWorksException(message, e);
          }
        finally{
          ProcessServerInstrumentations.sendTrackingDefnition.end( period );
        }
        }
      }


      });
    
    return VersioningContext.forSnapshot(snapshotId);
  }



  /**
   * Imports a snapshot package under the package's own project, branch and snapshot ids. Project
   * and branch fields are updated only when isRoot is true. A snapshot already present is left as
   * it is, and its context is returned.
   */
  public static VersioningContext importSnapshot(ExportImportPackageReader reader, final boolean isRoot)
      throws TeamWorksException {

    final Project xmlProject = reader.getDescriptor().getTarget().getProject();
    final Branch xmlBranch = reader.getDescriptor().getTarget().getBranch();
    final com.alvilin.schema.teamworks.x700.xpackage.Snapshot xmlSnapshot = reader.getDescriptor().getTarget().getSnapshot();

    final ID<POType.Snapshot> snapshotId = POType.Snapshot.cast(ID.fromExternalString(xmlSnapshot.getId() ));

    final String snapshotName = xmlSnapshot.getName();
    final String xmlSnapshotAcronym = xmlSnapshot.isSetAcronym() ? xmlSnapshot.getAcronym() : null;

    final String snapshotDescription = xmlSnapshot.isSetDescription() ? xmlSnapshot.getDescription() : null;

    // Skip the snapshot if it's already present on this server.
    Snapshot snapshot = SnapshotFactory.getInstance().findQuietlyByPrimaryKey( snapshotId );
    if( snapshot != null ) {
        Object[] params = new Object[] {
          ID.toExternalString( snapshotId )
        };
        logger.log(  Level.INFO, "CORE_SNAPSHOT_ID_ALREADY_PRESENT", params );

        // Nothing about the project or branch is updated on this path, even for the root.
        return VersioningContext.forSnapshot(snapshotId);
    }

    // project section follows, may not match if user changed project name/shortname
    final ID<POType.Project> projectId = POType.Project.cast(ID.fromExternalString(xmlProject.getId() ));
    final String projectName = xmlProject.getName();
    String projectShortName = xmlProject.getShortName();
    final String projectDescription = xmlProject.isSetDescription() ? xmlProject.getDescription() : null;
    
    // Flags that are absent from the package count as false.
    boolean isToolkit = xmlProject.isSetIsToolkit() && xmlProject.getIsToolkit();
    boolean isHidden = xmlProject.isSetIsHidden() && xmlProject.getIsHidden();
    boolean isSystem = xmlProject.isSetIsSystem() && xmlProject.getIsSystem();
    
    // check for existing project, if can't find, might be a duplicate shortname from other project,
    // just update the project/branch name if possible.
    com.alvilin.client.persistence.Project project =
        ProjectFactory.getInstance().findQuietlyByPrimaryKey( projectId, false );
    boolean projectModified = false ;
    String oldShortName = "";
    // An existing project keeps its settings unless this is the root import.
    if (project!=null) {
      if (isRoot && !projectName.equals(project.getName())) {
        // only the root project's name is updated
        project.setName( projectName );
        projectModified = true;
      }

      if (isRoot && !projectShortName.equals(project.getShortName())) {
        final com.alvilin.client.persistence.Project projectTemp =
                ProjectFactory.getInstance().findByShortName( projectShortName);
        // even for the root, keep the old shortname if the new one is already taken
        if( projectTemp == null ) {
          project.setShortName( projectShortName );
          projectModified = true;
        }
      }
      // don't update the description of projects other than root
      // don't update the description if we are given no description to go on
      if (isRoot && projectDescription != null &&
          !projectDescription.equals(project.getDescription()))
            {

        project.setDescription( projectDescription );
        projectModified = true;
            }


      if( isRoot && isToolkit != project.getIsToolkit() ) {
        project.setIsToolkit( isToolkit );
        projectModified = true;
      }
      if( isRoot && isHidden != project.getIsHidden() ) {
        project.setIsHidden( isHidden );
        projectModified = true;
      }
      if( isRoot && isSystem != project.getIsSystem() ) {
    	project.setIsSystem( isSystem );
    	projectModified = true;
      }
    } else {
      // if we can't find the project, it may just have a duplicate shortname
      // of an existing project, but a different id; pick a unique shortname by appending a number.
      final com.alvilin.client.persistence.Project projectTemp =
              ProjectFactory.getInstance().findByShortName( projectShortName);
      // Picks the first free suffix starting at 2. For example, if "Proj" and "Proj2" are taken,
      // the new project gets "Proj3".
      if(projectTemp!=null) {
        int adder = 2;
        String newShortName = projectShortName + adder;
        while(ProjectFactory.getInstance().findByShortName(newShortName)!=null){
          adder++;
          newShortName = projectShortName+adder;
        }
        oldShortName=projectShortName;
        projectShortName=newShortName;
      }
    }
    final ID<POType.Branch> branchId = POType.Branch.cast(ID.fromExternalString(xmlBranch.getId() ));

    final String branchName = xmlBranch.getName();
    final String branchAcronym = xmlBranch.isSetAcronym() ? xmlBranch.getAcronym() : null;

    final com.alvilin.client.persistence.Branch branch =
        BranchFactory.getInstance().findQuietlyByPrimaryKey( branchId, false );
    boolean branchModified = false;

    final String branchDescription = xmlBranch.isSetDescription() ? xmlBranch.getDescription() : null;
    if( branch != null ) {
      if( isRoot && !branchName.equals(branch.getName())) {
        branch.setName( branchName );
        branchModified = true;
      }
      // An absent description leaves the existing branch description unchanged.
      if( isRoot && branchDescription != null && !branchDescription.equals(branch.getDescription())) {
        branch.setDescription( branchDescription );
        branchModified = true;
      }
    }
    // The acronym is computed once, before any of the three creation paths runs.
    final String snapshotAcronym = getSnapshotAcronym(xmlSnapshotAcronym, snapshotName, projectId);
    //for logging below
      final String sn = projectShortName;
    TeamWorksRunnable importAction = new TeamWorksRunnable()
    {
      public void run() throws TeamWorksException {
        logImportStatus(snapshotName, projectName, sn, 0);
        VersioningContext context = VersionedAccess.get().getThreadVersioningContext();
        MutableSnapshotContext mutableSnapshotContext =
             VersionedAccess.get().getThreadMutableSnapshotContext();
        mutableSnapshotContext.setSnapshotNameAndAcronym(snapshotName, snapshotAcronym);
        mutableSnapshotContext.setSnapshotDescription( snapshotDescription );
        mutableSnapshotContext.setSnapshotRepositoryBranchID( branchId );
        mutableSnapshotContext.setOriginalSnapshotCreationDate(
            UtilityAllCore.toTimestamp( xmlSnapshot.getOriginalCreationDate() ) );
        addDependencies( context, reader.getDescriptor().getDependencies());
        importSnapshotContents( context, reader );
        addProjectDefaults( context );

        logImportStatus(snapshotName, projectName, sn, 1);
      }
    };

    if( project == null ) {
      final SecurityContext context =
          (SecurityContext)Registry.getInstance().getObject(RegistryConstants.SECURITY_CONTEXT);
      final UserPrincipal principal = new UserPrincipal(context.getCurrentUserId(),
                                                        context.getCurrentUsername() );

      // Create the new project and its branch with an initial snapshot of the given id;
      // importAction fills the snapshot.
      final BranchCreationDetails branchDetails = BranchCreationDetails.forNewProjectWithInitialSnapshotId( projectId,
         projectName, projectShortName, projectDescription, isToolkit, isHidden, isSystem, branchId, branchName, branchDescription,
         snapshotId, principal, branchAcronym);

      // Each creation path logs the failure status and rethrows the exception unchanged.
      try { VersionedAccess.get().createNewBranch( branchDetails, importAction ); }
      catch (TeamWorksException e) {
        logImportStatus(snapshotName, projectName, sn, -1);
        throw e;
      }

      // The project only exists after createNewBranch, so it is read back here to switch branching
      // off for projects that were created by import.
      project = ProjectFactory.getInstance().findByPrimaryKey( projectId );
      project.setIsBranchingEnabled( false );
      ProjectFactory.getInstance().internalSave( project );
    }
    else if( branch == null ) {
      // Adding a branch to an existing project requires edit rights on the project. Adding a
      // snapshot to an existing branch requires edit rights on the branch.
      getAuthorizationPolicy().assertEditProject( projectId );
      if( !project.getIsBranchingEnabled() ) {
        project.setIsBranchingEnabled( true );
        projectModified = true;
      }
      if( projectModified ) {
        ProjectFactory.getInstance().internalSave( project );
      }

      // Create a baseless branch with an initial snapshot of the given id; importAction fills the snapshot.
      final BranchCreationDetails branchDetails = BranchCreationDetails.forBaselessBranchWithInitialSnapshotId(project.getId(),
                                                        branchId, branchName, snapshotId, branchAcronym);
      try { VersionedAccess.get().createNewBranch( branchDetails, importAction ); }
      catch (TeamWorksException e) {
        logImportStatus(snapshotName, projectName, sn, -1);
        throw e;
      }
    }
    else {
      getAuthorizationPolicy().assertEditBranch( branchId );
      if( projectModified ) {
        ProjectFactory.getInstance().internalSave( project );
      }
      if( branchModified ) {
        BranchFactory.getInstance().internalSave( branch );
      }

      // Create a new snapshot of the given id in the existing branch and fill it.
      try {
        // The existing branch gets a new snapshot, so the project and branch changes above are
        // saved first.
        VersionedAccess.get().createNewSnapshot( branchId, snapshotId, new TeamWorksRunnable() {
            public void run() throws TeamWorksException {
            logImportStatus(snapshotName, projectName, sn, 0);

              VersioningContext context = VersionedAccess.get().getThreadVersioningContext();
              MutableSnapshotContext mutableSnapshotContext =
                   VersionedAccess.get().getThreadMutableSnapshotContext();
              mutableSnapshotContext.setSnapshotName( snapshotName );
              mutableSnapshotContext.setSnapshotAcronym( snapshotAcronym);
              mutableSnapshotContext.setSnapshotDescription( snapshotDescription );
              mutableSnapshotContext.setSnapshotRepositoryBranchID( branchId );
              mutableSnapshotContext.setOriginalSnapshotCreationDate( UtilityAllCore.toTimestamp(
              xmlSnapshot.getOriginalCreationDate()) );

              // Delete the contents of the pending snapshot so we get a fresh import.
              for(POType.WithUUID type: mutableSnapshotContext.getPOTypes()) {
                // All version ids of one type are collected and deleted in a single call per type.
                Collection<POVersionSummary> summaryCollection=mutableSnapshotContext.getPOVersionSummaries(type);
                Collection<ID>toDelete=CollectionsFactory.transformCollection(summaryCollection,
                            new UnaryFunction<POVersionSummary, ID, TeamWorksRuntimeException>() {
                            @Override
                            public ID execute(POVersionSummary v) throws TeamWorksRuntimeException {
                                return v.getId();
                            }
                        });
                mutableSnapshotContext.delete(toDelete);
              }

              addDependencies( context, reader.getDescriptor().getDependencies() );
              importSnapshotContents( context, reader );
              addProjectDefaults( context );

              logImportStatus(snapshotName, projectName, sn, 1);
            }
          });
      }
      catch (TeamWorksException e) {
        logImportStatus(snapshotName, projectName, sn, -1);
        throw e;
      }
    }

    // Only a root system project gets its default snapshot set here.
    if( isRoot && isSystem )
    	SystemToolkit.setDefaultSnapshotForSystemProject(project.getId(), snapshotId);

    // If this is a toolkit snapshot, then mark its project immutable
    if ( isToolkit ) {
      final com.alvilin.client.persistence.Project toolkitProject =
        ProjectFactory.getInstance().findByPrimaryKey( projectId );
      toolkitProject.setIsImmutable(true);
      ProjectFactory.getInstance().internalSave( toolkitProject );
    }

    VersioningContext context = VersioningContext.forSnapshot(snapshotId);
    // These run after the snapshot is created and filled. Unlike the deployment path, failures
    // here propagate without extra logging.
    ParticipantGroupsDelegateFactory.getInstance().newInstance().createParticipantGroups( context );
    RuntimeServicesDelegateFactory.getInstance().newInstance().expose( context );

    return context;
  }

  /**
   * If the snapshot acronym is null, this method will generate a unique snapshot acronym. If not null, return the
   * xmlSnapshotAcronym.
   * @param xmlSnapshotAcronym the acronym specified in the xml. Possibly null.
   * @param snapshotName the name of the snapshot
   * @param projectId id of the project that we're importing into
   * @return xmlSnapshotAcronym if not null; else a unique snapshot acronym for this snapshot and project.
   * @throws TeamWorksException propogates exception from the uniqueness look up
   */
  private static String getSnapshotAcronym(String xmlSnapshotAcronym, String snapshotName, ID<POType.Project> projectId) throws TeamWorksException {
    if (null != xmlSnapshotAcronym) {
      return xmlSnapshotAcronym;
    } else {
      return SnapshotFactory.getInstance().genUniqueSnapshotAcronym(projectId, snapshotName);
    }
  }

  /** Import the contents of the given archive into the given versioning context.
   *  Returns the ImportResult of the import.
   */
  private static ImportResult importSnapshotContents( VersioningContext context, ExportImportPackageReader reader) throws TeamWorksException {

    int period = ProcessServerInstrumentations.importSnapshotContents.begin();
    try {
      // Import the contents of the snapshot.
      try {
        // Each import gets a fresh random identifier for its manager.
        ExportImportManager manager = ExportImportManager.getManagerForImport( context, UUID.randomUUID().toString() );
        ImportResult result = manager.importModel( context, reader );

        if ( logger.isLoggable( Level.INFO ) ) {
          Object[] params = new Object[] {
            result
          };
          logger.log( Level.INFO, "CORE_END_IMPORT_MODEL", params );
        }

        return result;

      }
      catch ( Exception e ) {
        // Every exception, checked or unchecked, reaches callers as a TeamWorksException.
        throw TeamWorksException.asTeamWorksException( e );
      }
    }
    finally {
      ProcessServerInstrumentations.importSnapshotContents.end( period );
    }

  }


  /**
   * If the project defaults are not already there, create them and point the default css and xsl
   * at the coach designer assets of the dependency that targets the system data.
   * @param context the snapshot being imported
   * @throws TeamWorksException
   */
  private static void addProjectDefaults( VersioningContext context ) throws TeamWorksException {
    // Defaults that already exist are never changed, so this runs only for a snapshot that has
    // none yet.
    ProjectDefaults defaults = ProjectDefaultsFactory.getInstance().find( context );
    if ( defaults == null ) {
        defaults = ProjectDefaultsFactory.getInstance().createProjectDefaults( context );
        List<ProjectDependency> dependencies =
        ProjectDependencyFactory.getInstance().findAll( context );
        for ( ProjectDependency dependency : dependencies ) {
            if ( dependency.isTargetSystemData() ) {
              
              // The assets are looked up in the dependency's target snapshot. The references are
              // then prefixed with that dependency's path, so they resolve through the dependency.
              // If several dependencies target system data, the last one that has a matching asset
              // wins.
              VersioningContext systemContext = VersioningContext.forSnapshot( dependency.getTargetSnapshotId() );
                // this the dependency that targets the system data, so grab the coachdesigner.xsl
                // and coach_designer.css and add references to the project defaults.
                Reference<POType.ManagedAsset> xslRef =
                 ReferenceHelper.breadthFirstNameSearch( systemContext , POType.ManagedAsset, "CoachDesigner.xsl");
                if ( xslRef != null ) {
                  defaults.setDefaultXslRef( Reference.prepend( new DependencyPath(
                      Arrays.asList( dependency.getId() )), xslRef ) );
                }
                Reference<POType.ManagedAsset> cssRef =
                 ReferenceHelper.breadthFirstNameSearch( systemContext , POType.ManagedAsset, "coach_designer.css");
                if ( cssRef != null ) {
                  defaults.setDefaultCssRef( Reference.prepend( new DependencyPath(
                    Arrays.asList( dependency.getId() )), cssRef ) );
                }
            
            }
        }
        ProjectDefaultsFactory.getInstance().save( context, defaults );
    }
  }


  /**
   * Add project dependencies.  If any dependency has no rank, ranks are reassigned after sorting
   * the system dependencies first and the rest by name.
   * @param context the snapshot being imported
   * @param dependencies the dependencies from the package descriptor
   * @throws TeamWorksException
   */
  private static void addDependencies(VersioningContext context, final ArrayOfPackageDependency dependencies) throws TeamWorksException {
    List<ProjectDependency> depList = CollectionsFactory.newArrayList();
    boolean isRanked = true;
    for(final PackageDependency xmlDependency : dependencies.getDependencyList()) {
      ProjectDependency dependency = ProjectDependencyFactory.getInstance().createProjectDependency();

      VersioningContext snapshotVersionContext = VersioningContext.forSnapshot(
          POType.Snapshot.cast( ID.fromExternalString(xmlDependency.getSnapshot().getId()) ));
      // Once any dependency lacks a rank, isRanked stays false. Ranks that were already set are
      // then overwritten by the renumbering below.
      isRanked = isRanked && xmlDependency.getRank() != null;

      if (isRanked) {
        BigDecimal rank = new BigDecimal(xmlDependency.getRank());
        dependency.setRank(rank);
      }


      // The target snapshot is looked up quietly, so the dependency is created even if that
      // snapshot is missing on this server.
      Snapshot snapshot = SnapshotFactory.getInstance().findQuietlyByPrimaryKey( snapshotVersionContext.getSnapshotId());
      dependency.setTargetSnapshot(snapshot);
      dependency.setId(POType.ProjectDependency.cast( ID.fromExternalString(xmlDependency.getId()) ));
      if ( xmlDependency.getProject().isSetIsSystem() ) {
          dependency.setIsSystem( xmlDependency.getProject().getIsSystem() );
      } else {
          dependency.setIsSystem( false );
      }
      depList.add(dependency);
    }

    if (!isRanked) {
      Collections.sort(depList, new Comparator<ProjectDependency>() {
          public int compare(ProjectDependency o1, ProjectDependency o2) {
              // System dependencies sort first, and the rest are ordered by name, ignoring case.
              // For example, a system dependency S and others "b" and "A" get ranks S=0, A=1, b=2.
              if ( o1.getIsSystem() != o2.getIsSystem() ) {
                 return o1.getIsSystem() ? -1 : 1;
              }
              return o1.getName().compareToIgnoreCase( o2.getName() );
          }
      });
      for (int i = 0; i < depList.size(); i++) {
          depList.get(i).setRank(BigDecimal.valueOf(i));
      }
    }

    // A package with no dependencies saves nothing.
    if (!depList.isEmpty()) {
      ProjectDependencyFactory.getInstance().save(context, depList);
    }
  }


  /**
   * Log message representing status (started, successful, and failed) of
   * assimilating a snapshot.
   * @param snapshotName The name of the snaphot being assimilated.
   * @param projectName The name of the project being assimilated.
   * @param sn The short name of the project.
   * @param status -1 failed, 0 started, 1 successful.
   */
  private static void logImportStatus(String snapshotName,String projectName, String sn, int status){
    Object[] params = new Object[] {
        snapshotName, projectName, sn
    };
    // Status values other than -1, 0 and 1 log nothing.
    if(status==-1){
      logger.log( Level.INFO, "CORE_IMPORT_SNAPSHOT_FAILED", params);
    }else if(status==0){
      logger.log( Level.INFO, "CORE_IMPORT_SNAPSHOT_STARTING", params);
    }else if(status==1){
      logger.log( Level.INFO, "CORE_IMPORT_SNAPSHOT_FINISH_SUCCESSFULLY", params);
    }
  }

  /**
   * A new policy object is created on every call.
   */
  private static final LibraryAuthorizationPolicy getAuthorizationPolicy() {
    return new LibraryAuthorizationImpl();
  }

  private static final PersistenceServicesDelegate getPersistenceDelegate() {
    return PersistenceServicesDelegateFactory.getInstance().newInstance();
  }
}
