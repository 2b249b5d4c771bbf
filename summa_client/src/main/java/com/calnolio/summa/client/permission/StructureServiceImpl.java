/*
 * Answers permission structure queries by looking up nodes in the client's unfiltered dimension
 * trees and walking up their parent chain.
 */
package com.calnolio.summa.client.permission;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.summa.client.serveraccess.DimensionAccess;

import ln.base_data.permission.StructureService;

public class StructureServiceImpl implements StructureService {
	@Override
	public boolean isChild(long possibleParentOid, long possibleChildOid, String typeName) {
		// Without an available, logged-in Sarah access bridge the answer is always false.
		if (SarahAccessBridge.isAvailable() && SarahAccessBridge.getInstance().loggedIn()) {
			TreeDataNode possibleChild = findAccessTreeNode(typeName, possibleChildOid);
			// Walks from the child node up through getParent; the node itself counts, so equal
			// oids return true, while a failed lookup or reaching the top without a match returns
			// false.
			while (possibleChild != null) {
				if (possibleChild.getObjectID() == possibleParentOid) {
					return true;
				}
				possibleChild = possibleChild.getParent();
			}
			return false;
		}
		return false;
	}

	private TreeDataNode findAccessTreeNode(String typeName, long oid) {
		// Only three permission type names map to a tree; any other name yields null, which makes
		// isChild return false.
		switch (typeName) {
			case "AccountingAreaAccessPermission":
				return DimensionAccess.getInstance().getUnfilteredAccountingAreaDataModel().getTreeDataNodeForOID(oid);
			case "ConsolidatableHierarchyAccessPermission":
				return DimensionAccess.getInstance().getUnfilteredOrganisationElementDataModel().getTreeDataNodeForOID(oid);
			case "ConsolidationAreaAccessPermission":
				return DimensionAccess.getInstance().getUnfilteredConsolidationAreaDataModel().getTreeDataNodeForOID(oid);
			default:
				return null;
		}
	}
}
