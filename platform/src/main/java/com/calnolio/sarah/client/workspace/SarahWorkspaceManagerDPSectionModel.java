package com.calnolio.sarah.client.workspace;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.sections.AbstractLockDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The detail panel model of a workspace element (ledger, statistics model ...): its values are
 * the panel data of the server; the changed values are written by the subclass's servlet call
 * under the panel's lock.
 */
public abstract class SarahWorkspaceManagerDPSectionModel extends AbstractLockDPSectionModel {

	/** Whether the section sets the element's description (sends it with the other changed values). */
	protected final boolean isSetDescriptionEnabled;

	/**
	 * @param isSetDescriptionEnabled whether the section sets the element's description
	 */
	protected SarahWorkspaceManagerDPSectionModel(boolean isSetDescriptionEnabled) {
		this.isSetDescriptionEnabled = isSetDescriptionEnabled;
	}

	/** Writes the changed values; the map holds every value of the panel. */
	public abstract void executeServlet(Map<String, Object> changeMap) throws ServerAccessException;

	@Override
	public final void loadData() throws LoadDataException {
		doLoadData();
		propHasChanged().set(false);
	}

	/** Reads the panel data of the current node into the model. */
	protected void doLoadData() throws LoadDataException {
		node = getCurrentExplorerNode();
		clearMap();
		if (node == null) {
			return;
		}
		Map<String, Object> loaded;
		try {
			loaded = new HashMap<>(ServletAccess.get(PanelDataServlet.class).readPanelData(node.getObjectID()));
		} catch (ServerAccessException e) {
			throw new LoadDataException(e);
		}
		for (Map.Entry<String, Object> entry : loaded.entrySet()) {
			putValue(entry.getKey(), entry.getValue());
		}
	}

	/** The node of the workspace element shown. */
	@Nullable
	protected TreeDataNode getCurrentNode() {
		IdentifiableView view = getCurrentExplorerNode();
		return view instanceof TreeDataNode ? (TreeDataNode) view : null;
	}

	@NotNull
	@Override
	protected Set<Long> getOIDsToLock() {
		IdentifiableView view = getCurrentExplorerNode();
		return view == null ? Collections.emptySet() : Collections.singleton(view.getObjectID());
	}

	@Override
	protected boolean doCommitChanges() {
		if (getCurrentExplorerNode() == null) {
			return false;
		}
		try {
			executeServlet(new HashMap<>(getMap()));
			return true;
		} catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(context, e);
			return false;
		}
	}
}
