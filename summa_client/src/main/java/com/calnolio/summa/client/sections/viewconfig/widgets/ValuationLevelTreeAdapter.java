/*
 * Shows the valuation level model without its root. A parent that is not a TreeDataNode stands for
 * the root itself, so the root's children appear as the top level, and getParent returns null for
 * them to match. Deeper nodes are handled by the nodes themselves, and listeners go to the same
 * model.
 */
package com.calnolio.summa.client.sections.viewconfig.widgets;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;

class ValuationLevelTreeAdapter implements TreeAdapter {

	private TreeDataModel valuationLevelModel;

	ValuationLevelTreeAdapter() {
		valuationLevelModel = DimensionAccess.getInstance().getValuationLevelTreeDataModel();
	}

	@Override
	public void addDataModelListener(DataModelListener listener) {
		DataModelAccess.addDataModelListener(valuationLevelModel, listener);
	}
	@Override
	public void removeDataModelListener(DataModelListener listener) {
		DataModelAccess.removeDataModelListener(valuationLevelModel, listener);
	}

	@Override
	public Object getChild(Object parent, int index) {
		TreeDataNode parentNode;
		if (parent instanceof TreeDataNode) {
			parentNode = (TreeDataNode) parent;
		} else {
			// Unlike the other adapters, the top level here is the root's own child list, so index
			// selects among the root's children; for example, index 2 gives its third child.
			parentNode = valuationLevelModel.getRoot();
		}
		return parentNode.getChild(index);
	}

	@Override
	public int getChildCount(Object parent) {
		if (parent instanceof TreeDataNode) {
			return ((TreeDataNode) parent).getChildCount();
		} else {
			return valuationLevelModel.getRoot().getChildCount();
		}
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		if (parent instanceof TreeDataNode) {
			return ((TreeDataNode) parent).getIndexOfChild((TreeDataNode) child);
		} else {
			// child must be a TreeDataNode, or the cast throws ClassCastException.
			return valuationLevelModel.getRoot().getIndexOfChild((TreeDataNode) child);
		}
	}

	@Override
	public Object getParent(TreeDataNode node) {
		// direct children of the root are reported without a parent
		if (valuationLevelModel.getRoot().containsChild(node)) {
			return null;
		} else {
			return node.getParent();
		}
	}

}
