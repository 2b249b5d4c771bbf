/*
 * Server endpoints for script folders, script nodes and dashboards: reading execution contexts and
 * trees, updating scripts from containers, creating nodes, and taking and releasing locks on
 * script nodes. Locking uses two owners built in init, one exclusive and one shared, and every
 * lock call passes them to the session cast to LNFCSession; init must therefore run before any
 * lock method. Lookups through getIdentifiableThrowRuntimeException are not caught here, while
 * lookups through getIdentifiable turn IdentifiableNotFoundException into ServerAccessException.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.server.session.LNFCSession;
import com.calnolio.sarah.server.session.Session;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.etl.fsa.DOMETLProcessNode;
import com.calnolio.summa.database.model.dashboard.DashboardNode;
import com.calnolio.summa.database.model.importwarehouse.ExecutionConfigurationFolder;
import com.calnolio.summa.database.model.script.ScriptFolder;
import com.calnolio.summa.database.model.script.ScriptHierarchyElement;
import com.calnolio.summa.database.model.script.ScriptNode;
import com.calnolio.summa.database.model.script.ScriptOwner;
import com.calnolio.summa.shared.autoexecute.FWHFolderExecutionContext;
import com.calnolio.summa.shared.communication.servlet.imdb.ScriptNodeServlet;
import com.calnolio.summa.shared.etl.fsa.DOMParameter;
import com.calnolio.summa.shared.etl.fsa.ETLProcessContainer;
import com.calnolio.summa.shared.etl.fsa.ScriptFolderContainer;

import java.io.IOException;
import java.util.List;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;
import ln.imdb.locking.LockOwner;
import ln.imdb.util.LockingException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScriptNodeServletImpl extends AbstractIMDBServlet implements ScriptNodeServlet {

    /**
     * The exclusive owner is used for write locks and the shared owner for read locks; both stay
     * null until init builds them from the user name.
     */
    private LockOwner exclusiveLockOwner;
    private LockOwner sharedLockOwner;

    @NotNull
    @Override
    public FWHFolderExecutionContext readExecutionFolderContext(long scriptFolderOID) throws ServerAccessException {
        ExecutionConfigurationFolder folder
                = IdentifiableManager.current().getIdentifiableThrowRuntimeException(scriptFolderOID);
        try {
            return folder.getAutoTaskExecutionContext();
        } catch (IOException e) {
            throw new ServerAccessException(e);
        }
    }

    @NotNull
    @Override
    public ScriptFolderContainer readScriptFolderNodeTree(long scriptFolderOID) {
		ScriptFolder scriptFolder = IdentifiableManager.current().getIdentifiableThrowRuntimeException(scriptFolderOID);
		return scriptFolder.createScriptFolderNodeTree(null);
	}
	
    /**
     * Does the same work as executeWritingScriptFileUpload: the owner at the OID applies the
     * container, and the flag is passed on unchanged.
     */
    @Override
    public void updateBy(long scriptFolderOID, @NotNull ETLProcessContainer container,
            boolean executeImportDueToBackgroundProcessing) {
		ScriptOwner scriptOwner = IdentifiableManager.current().getIdentifiableThrowRuntimeException(scriptFolderOID);
		scriptOwner.updateBy(container, executeImportDueToBackgroundProcessing);
	};
		
    /**
     * super.init runs first, before the lock owners are built from getUserName().
     */
    @Override
    public void init(Session session) {
    	super.init(session);

        this.exclusiveLockOwner = LockOwner.createExclusiveLockOwner(getUserName());
        this.sharedLockOwner = LockOwner.createSharedLockOwner(getUserName());
    }

	@Override
	public void createScriptNodeLock(long scriptNodeOID) throws ServerAccessException {
	    Identifiable scriptNode = IdentifiableManager.current().getIdentifiableThrowRuntimeException(scriptNodeOID);
	    try {
            getLnfcSession().lock(scriptNode, exclusiveLockOwner);
        } catch (LockingException e) {
	        throw new ServerAccessException(e);
        }
	}
	
	@Override
	public void deleteScriptNodeLock(long scriptNodeOID) {
		Identifiable scriptNode = IdentifiableManager.current().getIdentifiableThrowRuntimeException(scriptNodeOID);
		getLnfcSession().unlock(scriptNode, exclusiveLockOwner);
	}
		
	@Override
	public void createScriptNodeReadLock(long scriptNodeOID) throws ServerAccessException{
        Identifiable scriptNode = IdentifiableManager.current().getIdentifiableThrowRuntimeException(scriptNodeOID);
		try {
            getLnfcSession().lock(scriptNode, sharedLockOwner);
        } catch (LockingException e) {
		    throw new ServerAccessException(e);
        }
	}
	
	@Override
	public void deleteScriptNodeReadLock(long scriptNodeOID){
        Identifiable scriptNode = IdentifiableManager.current().getIdentifiableThrowRuntimeException(scriptNodeOID);
		// Unlocks only when the shared owner holds the lock, so calling this for a node that was
		// never read-locked does nothing.
		if(getLnfcSession().holdsLock(scriptNode, sharedLockOwner)) {
			getLnfcSession().unlock(scriptNode, sharedLockOwner);
		}
	}
	
	@Override
    @Nullable
	public IdentifiableView readLockOwner(long scriptNodeOID) {
		Identifiable scriptNode = IdentifiableManager.current().getIdentifiableThrowRuntimeException(scriptNodeOID);
	
		LockOwner owner = getLnfcSession().getLockOwner(scriptNode);
		if (owner == exclusiveLockOwner) {
			return new IdentifiableView(getSession().getSessionUser().getObjectID(), (NameData) exclusiveLockOwner.getNameData(), URIPath.NIL);
		} else if (owner != null) {
			return new IdentifiableView((NameData) owner.getNameData(), null);
		} else {
			return null;
		}
	}
	
	@Override
	public void executeWritingScriptFileUpload(long scriptOwnerOID, @NotNull ETLProcessContainer container,
											   boolean executeImportDueToBackgroundProcessing) {
		ScriptOwner scriptOwner = IdentifiableManager.current().getIdentifiableThrowRuntimeException(scriptOwnerOID);
		scriptOwner.updateBy(container, executeImportDueToBackgroundProcessing);
	}
	
	@Override
	@NotNull
	public List<DOMParameter> readParameterList(long scriptOwnerOID) {
		ScriptOwner scriptOwner = IdentifiableManager.current().getIdentifiableThrowRuntimeException(scriptOwnerOID);
		return scriptOwner.getParameterList();
	}
	
	@Override
	public void updateValuesInPreferencesStore(long dashboardNodeOID, @NotNull List<DOMParameter> domParameters) {
		// A deleted dashboard is skipped silently, so saving values for it does nothing instead of
		// failing the lookup.
		if (IdentifiableManager.current().isDeleted(dashboardNodeOID)) {
			return;
		}

		DashboardNode dashboardNode = IdentifiableManager.current().getIdentifiableThrowRuntimeException(dashboardNodeOID);
		dashboardNode.saveValuesToPreferencesStore(domParameters);
	}

	@Override
    public void createScriptNode(Name name,
                                 long parentScriptFolderOID,
                                 @Nullable ETLProcessContainer container) throws ServerAccessException {
        try {
            ScriptFolder scriptFolder = IdentifiableManager.current().getIdentifiable(parentScriptFolderOID);

            ScriptNode scriptNode = new ScriptNode((NameData) name, scriptFolder);

            try {
                if (container != null) {
                    scriptNode.updateBy(container, true);
                }
            } catch (IdentifiableNotFoundException e) {
                throw unwrapException(e);
            }
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    @Override
    public IdentifiableView createScriptHierarchyElement(long parentNodeOID, Name name) throws ServerAccessException {
        try {
            Node parent = IdentifiableManager.current().getIdentifiable(parentNodeOID);
            ScriptHierarchyElement scriptHierarchyElement = new ScriptHierarchyElement();
            parent.addChild(scriptHierarchyElement);
            scriptHierarchyElement.setName((NameData) name);

            return scriptHierarchyElement.createIdentifiableView();
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    @Override
    public IdentifiableView createDashboardNode(long parentNodeOID, Name name) throws ServerAccessException {
        try {
            Node parent = IdentifiableManager.current().getIdentifiable(parentNodeOID);

            DashboardNode node = new DashboardNode();
            parent.addChild(node);
            node.setName((NameData) name);

            return node.createIdentifiableView();
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    @Override
    public String readAppProjectFile(long dashboardNodeOID) throws ServerAccessException {
        try {
            DashboardNode dashboardNode = IdentifiableManager.current().getIdentifiable(dashboardNodeOID);
            return dashboardNode.downloadAppProjectFile();
        } catch (IOException | IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    @Override
    public List<TreeDataNode> readScriptNodeViewList(long scriptFolderOID) throws ServerAccessException {
        try {
            DOMETLProcessNode domEtlProcessNode = IdentifiableManager.current().getIdentifiable(scriptFolderOID);
            return domEtlProcessNode.createScriptNodeViewList();
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    /**
     * Every locking call here needs the session as LNFCSession; a session of another type makes
     * this cast throw ClassCastException.
     */
    private LNFCSession getLnfcSession() {
        return (LNFCSession) getSession();
    }

    /**
     * Returns the exception unchanged so it is rethrown to the outer handler.
     */
    private static IdentifiableNotFoundException unwrapException(IdentifiableNotFoundException e) {
        return e;
    }
}
