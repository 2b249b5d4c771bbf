package com.calnolio.sarah.client.view;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.lisa.doc.MediaDocumentSourceHyperlinkHandler;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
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
 * The detail panel model of an explorer node whose values the server hands out as a map
 * ({@link PanelDataServlet}): loads them, keeps the edited values and writes them back under the
 * panel's lock.
 */
public class DefaultDPSectionModel extends AbstractLockDPSectionModel {

	/** Who may write the tasks of the shown node; null when the node's tasks are not shown. */
	@org.jetbrains.annotations.Nullable
	private com.calnolio.sarah.client.task.widgets.TaskableViewContext taskableContext;

	@org.jetbrains.annotations.Nullable
	public com.calnolio.sarah.client.task.widgets.TaskableViewContext getTaskableContext() {
		return taskableContext;
	}

	public void setTaskableContext(@org.jetbrains.annotations.Nullable com.calnolio.sarah.client.task.widgets.TaskableViewContext taskableContext) {
		this.taskableContext = taskableContext;
	}


	@NotNull
	protected static SarahAccessBridge getSarahAccessBridge() {
		return SarahAccessBridge.getInstance();
	}

	@Override
	public void loadData() throws LoadDataException {
		node = getCurrentExplorerNode();
		if (node == null) {
			return;
		}
		Map<String, Object> loaded;
		try {
			loaded = new HashMap<>(ServletAccess.get(PanelDataServlet.class).readPanelData(node.getObjectID()));
		} catch (ServerAccessException e) {
			throw new LoadDataException(e);
		}
		setPropertiesFirst(loaded);
		clearMap();
		for (Map.Entry<String, Object> entry : loaded.entrySet()) {
			putValue(entry.getKey(), entry.getValue());
		}
		propHasChanged().set(false);
	}

	/** The object ID of the tree the node belongs to, as the server sent it with the panel data; -1 for none. */
	public long getTreeOID() {
		Object treeOID = get("treeOID");
		return treeOID instanceof Number ? ((Number) treeOID).longValue() : -1L;
	}

	/** The keys of the panel's values that are sent to the server on commit; by default all. */
	@NotNull
	protected java.util.Collection<String> extractKeys(@NotNull Map<String, Object> data) {
		return data.keySet();
	}

	/** The value sent to the server for the key; subclasses turn back what setPropertiesFirst adapted. */
	@Nullable
	protected Object toServerValue(@NotNull String key, @Nullable Object value) {
		return value;
	}

	/** Called with the loaded values before they are taken over; subclasses may adapt them. */
	protected void setPropertiesFirst(@NotNull Map<String, Object> values) {
	}

	@NotNull
	@Override
	protected Set<Long> getOIDsToLock() {
		IdentifiableView node = getCurrentExplorerNode();
		return node == null ? Collections.emptySet() : Collections.singleton(node.getObjectID());
	}

	@Override
	protected boolean doCommitChanges() {
		IdentifiableView node = getCurrentExplorerNode();
		if (node == null) {
			return false;
		}
		try {
			Map<String, Object> values = getMap();
			Map<String, Object> modifications = new HashMap<>();
			for (String key : extractKeys(values)) {
				modifications.put(key, toServerValue(key, values.get(key)));
			}
			ServletAccess.get(PanelDataServlet.class, getLock(), true).updateByPanelData(node.getObjectID(), modifications);
		} catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(context, e);
			return false;
		}
		// the panel is not shown anew after Speichern: the model reads what the server made of the saved values (e.g. a
		// serial letter's status), and its sections show them as they listen
		try {
			loadData();
		} catch (LoadDataException e) {
			// the values are saved; the panel keeps the values as they were entered
		}
		return true;
	}

	/** The document shown instead of the panel when access is denied; null for the standard one. */
	@Nullable
	public MediaDocument getAccessDeniedMediaDocument() {
		return null;
	}

	/** Handles the links of the access denied document; null where it has none. */
	@Nullable
	public MediaDocumentSourceHyperlinkHandler getAccessDeniedHyperlinkHandler() {
		return null;
	}
}
