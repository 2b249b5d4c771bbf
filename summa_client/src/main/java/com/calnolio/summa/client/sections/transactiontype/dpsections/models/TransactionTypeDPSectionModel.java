/*
 * Loads one transaction type's panel data from the transaction type servlet into the section's
 * named properties. It grants write, read or no access according to the user's permissions. On
 * commit it packs the edited properties into a TransactionContainerBuilder and sends them as one
 * bulk update, under the lock of the node's object ID. loadData must run before getOIDsToLock or
 * doCommitChanges, because it sets the node that both of them read.
 */
package com.calnolio.summa.client.sections.transactiontype.dpsections.models;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.sections.AbstractLockDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.imdb.TransactionTypeServlet;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;

/**
 * Detail panel section model of a transaction type: its name, colour, "show always" flag,
 * description and attributes, written back in one bulk change.
 */
public class TransactionTypeDPSectionModel extends AbstractLockDPSectionModel {

	/**
	 * The explorer node this section shows, set by loadData; getOIDsToLock and doCommitChanges
	 * read its object ID and parent, so they need a load to have happened first.
	 */
	private TreeDataNode node;

	@Override
	public void loadData() throws LoadDataException {
		try {
			node = (TreeDataNode) context.getCurrentExplorerNode();
			// One servlet call returns all panel values as a map, keyed by the same names the
			// section properties use below.
			Map<String, Object> data = ServletAccess.get(TransactionTypeServlet.class).readPanelData(node.getObjectID());
			set("oidKey", node.getObjectID());
			set("typeLabelKey", UIText.DE("Bewegungsart"));
			set("name", data.get("name"));
			set("color", data.get("color"));
			set("showAlways", Boolean.TRUE.equals(data.get("showAlways")));
			set("descriptionMediaDocument", data.get("descriptionMediaDocument"));
			// A missing or non-Boolean flag counts as editable.
			Object editable = data.get("PROPERTIES_EDITABLE");
			set("PROPERTIES_EDITABLE", editable instanceof Boolean ? editable : Boolean.TRUE);
			// The attribute map is copied, so edits in the section leave the servlet's map
			// untouched; anything that is not a map becomes an empty map.
			Object attributes = data.get("attributeValueMap");
			set("attributeValueMap", attributes instanceof Map ? new HashMap<>((Map<?, ?>) attributes) : new HashMap<>());
			// Cleared after every set call, so the values just loaded do not count as user
			// changes.
			propHasChanged().set(false);
		} catch (ServerAccessException e) {
			// The error is shown to the user and still rethrown, so the caller learns that the
			// load failed.
			ServerAccessUIUtil.showErrorMessage(context, e);
			throw new LoadDataException(e);
		}
	}

	@Override
	public DPSectionModel.DPSectionMode getDPSectionMode() {
		// Modify permission is checked first, so a user holding both permissions gets
		// WRITE_ACCESS.
		if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.TransactionTypePermissions.MODIFY_TRANSACTION_TYPES)) {
			return DPSectionModel.DPSectionMode.WRITE_ACCESS;
		}
		if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.TransactionTypePermissions.SHOW_TRANSACTION_TYPES)) {
			return DPSectionModel.DPSectionMode.READ_ACCESS;
		}
		return DPSectionModel.DPSectionMode.NO_ACCESS;
	}

	@Override
	protected Set<Long> getOIDsToLock() {
		// Only the shown node is locked, not its parent or children.
		return Collections.singleton(node.getObjectID());
	}

	@Override
	protected boolean doCommitChanges() {
		Object name = get("name");
		Object color = get("color");
		// Fallbacks for odd values: a name that is not NameData goes in as null, a colour that is
		// not a Byte becomes 1, and a node without a parent gets parent OID 0.
		TransactionContainerBuilder builder = new TransactionContainerBuilder()
				.setNodeOID(node.getObjectID())
				.setNameData(name instanceof NameData ? (NameData) name : null)
				.setForceNameChange(false)
				.setParentOID(node.getParent() == null ? 0L : node.getParent().getObjectID())
				.setDescriptionMediaDocument((MediaDocument) get("descriptionMediaDocument"))
				.setPropertiesEditable(Boolean.TRUE.equals(get("PROPERTIES_EDITABLE")))
				.setColor(color instanceof Byte ? (Byte) color : (byte) 1)
				.setShowAlways(Boolean.TRUE.equals(get("showAlways")));
		builder.setAttributeValueMap(get("attributeValueMap"));
		try {
			// The servlet is obtained with the section's current lock. True reports success, while
			// a ServerAccessException is shown to the user and yields false, so the commit counts
			// as failed.
			ServletAccess.get(TransactionTypeServlet.class, getLock(), true).updateBulkChanges(builder.build());
			return true;
		} catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(context, e);
			return false;
		}
	}
}
