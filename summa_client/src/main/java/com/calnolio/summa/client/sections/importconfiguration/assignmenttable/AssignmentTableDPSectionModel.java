package com.calnolio.summa.client.sections.importconfiguration.assignmenttable;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.sections.AbstractLockDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.imdb.AssignmentTablePanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.SuSaImportPanelServlet;
import com.calnolio.summa.shared.container.AssignmentTableContainer;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import ln.base_data.text.NameData;

/**
 * Model for one assignment table. It locks that table while editing and keeps a container handed
 * over by the dimension tabs across reloads.
 */
public class AssignmentTableDPSectionModel extends AbstractLockDPSectionModel {
	/**
	 * key for the actually loaded container
	 */
	static final String CONTAINER_KEY = "assignmentTableContainer";
	static final String ACCOUNT_FRAMEWORK_KEY = "keyAccountFramework";
	static final String RENAME_KEY = "renameToSource";

	//current identifiable view, the toplevel data holder
	private IdentifiableView currentTable;
	// the container set by the dimension tabs
	private AssignmentTableContainer container;
	//holds the previous values, used to undo dimension tab changes in discard
	private AssignmentTableContainer savedContainer;

	@Override
	public DPSectionModel.DPSectionMode getDPSectionMode() {
		// The access mode follows the edit permission on each call.
		return com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.ImportPermissions.EDIT_ASSIGNMENT_TABLE) ?
				DPSectionModel.DPSectionMode.WRITE_ACCESS : DPSectionModel.DPSectionMode.READ_ACCESS;
	}

	@Override
	public void activate() {
	}

	@Override
	public void deactivate() {
		// Dropping the kept container makes the next load read it from the server again.
		container = null;
	}

	/**{@inheritDoc}
	 * <p>Reads the panel data and sets it to the corresponding model keys.
	 * If a dimension tab has created a container it will be kept as well. 
	 * 
	 * @throws LoadDataException
	 */
	@Override
	public void loadData() throws LoadDataException {
		// get the current id of the table
		try {
			currentTable = (IdentifiableView) context.getCurrentExplorerNode();
			// With no explorer node, all keys keep their previous values.
			if (currentTable == null) {
				return;
			}
		} catch (ServerAccessException e) {
			// The exception is rethrown unchanged. Because loadData declares only
			// LoadDataException, ServerAccessException must be unchecked.
			throw passThroughException(e);
		}

		// now read the table data from the server
		Map<String, Object> panelData;
		try {
			AssignmentTablePanelServlet service = (AssignmentTablePanelServlet) ServletAccess.get(
					AssignmentTablePanelServlet.class);
			panelData = service.readPanelData(currentTable.getObjectID());
		} catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(context, e);
			throw new LoadDataException(e);
		}

		// keep the container set by the dimension tabs
		try {
			// A container from the dimension tabs takes precedence over the server copy. A
			// snapshot of it is saved for doAbortChanges.
			if (container != null) {
				// back data for undo
				savedContainer = new AssignmentTableContainer(container.getTableName());
				savedContainer.updateBy(container);
				panelData.put(CONTAINER_KEY, container);
			} else {
				// no container set, read from server
				panelData.put(CONTAINER_KEY, readContainer());
			}
		} catch (ServerAccessException e) {
			throw new LoadDataException(e);
		}

		// assign data to fields
		set("name", panelData.get("name"));
		set("descriptionMediaDocument", panelData.get("descriptionMediaDocument"));
		set(CONTAINER_KEY, panelData.get(CONTAINER_KEY));
		set(ACCOUNT_FRAMEWORK_KEY, panelData.get(ACCOUNT_FRAMEWORK_KEY));
		set("oid", panelData.get("oid"));
		set("key_type", panelData.get("key_type"));
		set(RENAME_KEY, panelData.get(RENAME_KEY));
		set("usage", panelData.get("usage"));
		set("hasMore", panelData.get("hasMore"));
		set("generalLedger", panelData.get("generalLedger"));
		// Cleared after all keys are set, so freshly loaded values count as unchanged.
		propHasChanged().set(false);
	}

	/**
	 * Sets the container that is kept when the data is reloaded.
	 */
	public void setContainer(AssignmentTableContainer container) {
		// The container stays in place across loadData calls until deactivate clears it.
		this.container = container;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
    protected Set<Long> getOIDsToLock() {
		//the current assignment table; a table handed in with its container is locked by the one handing it in
		return container != null ? Collections.emptySet() : Collections.singleton(currentTable.getObjectID());
	}

	@Override
	protected void doAbortChanges() {
		super.doAbortChanges();
		// Restores the saved values into the same container instance, so every holder of that
		// reference sees the undo.
		if (container != null && savedContainer != null) {
			// undo the changes in the dimension tabs
			container.updateBy(savedContainer);
			firePropertyChange(CONTAINER_KEY);
		}
	}

	/**{@inheritDoc}
	 * Stores the current container to the server.
	 */
	@Override
	protected boolean doCommitChanges() {
		try {
			// extract ids from reference model elements
			Long accountFrameworkId = null;
			// The account framework is optional. A null id is sent when none is set.
			if (get(ACCOUNT_FRAMEWORK_KEY) != null) {
				accountFrameworkId = ((IdentifiableView) get(ACCOUNT_FRAMEWORK_KEY)).getObjectID();
			}

			SuSaImportPanelServlet service = (SuSaImportPanelServlet) ServletAccess.get(
					SuSaImportPanelServlet.class, getLock(), true);
			service.updateAssignmentTable(currentTable.getObjectID(), (NameData) get("name"),
					(MediaDocument) get("descriptionMediaDocument"), (AssignmentTableContainer) get(CONTAINER_KEY), accountFrameworkId,
					(Boolean)get(RENAME_KEY));
			// Returns true on success, and false after the error has been shown.
			return true;
		} catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(context, e);
			return false;
		}
	}

	private AssignmentTableContainer readContainer() {
		try {
			AssignmentTablePanelServlet service = (AssignmentTablePanelServlet) ServletAccess.get(
					AssignmentTablePanelServlet.class);
			return service.readAssignmentTableContainer(currentTable.getObjectID());
		} catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(context, e);
			throw e;
		}
	}

	private static ServerAccessException passThroughException(ServerAccessException e) {
		return e;
	}
}
