/*
 * Presents the legal entity partner model as a tree with one extra invisible level. A parent that
 * is not a TreeDataNode has exactly one child, the model root, at index 0. Real nodes answer
 * child, count and index questions themselves. Listener registration goes to the same model.
 */
package com.calnolio.summa.client.sections.viewconfig.widgets;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;

class LegalEntityPartnerTreeAdapter implements TreeAdapter {

	private final TreeDataModel legalEntityPartnerModel =
			DimensionAccess.getInstance().getLegalEntityPartnerDataModel();
	@Override
	public void addDataModelListener(DataModelListener listener) {
		DataModelAccess.addDataModelListener(legalEntityPartnerModel, listener);
	}
	@Override
	public void removeDataModelListener(DataModelListener listener) {
		DataModelAccess.removeDataModelListener(legalEntityPartnerModel, listener);
	}

	@Override
	public Object getChild(Object parent, int index) {
		if (parent instanceof TreeDataNode) {
			return ((TreeDataNode) parent).getChild(index);
		} else {
			// The index is not consulted for the invisible top level.
			return legalEntityPartnerModel.getRoot();
		}
	}

	@Override
	public int getChildCount(Object parent) {
		if (parent instanceof TreeDataNode) {
			return ((TreeDataNode) parent).getChildCount();
		} else {
			return 1;
		}
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		if (parent instanceof TreeDataNode) {
			// When parent is a node, child must be a TreeDataNode too, since it is cast before the
			// lookup.
			return ((TreeDataNode) parent).getIndexOfChild((TreeDataNode) child);
		} else {
			return 0;
		}
	}

	@Override
	public Object getParent(TreeDataNode node) {
		// direct children of the root are reported with the model root as their parent
		if (legalEntityPartnerModel.getRoot().containsChild(node)) {
			// Returning the model root here keeps an upward walk consistent with getChild,
			// which shows the root above them.
			return legalEntityPartnerModel.getRoot();
		} else {
			// Nodes below the first level use their own parent link.
			return node.getParent();
		}
	}

}
