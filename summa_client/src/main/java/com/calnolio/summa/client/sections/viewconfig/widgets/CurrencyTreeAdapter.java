/*
 * Adapts the currency model to a tree view. Any parent that is not a TreeDataNode stands for an
 * invisible top level. That top level has one child, the root of a PartialTreeDataModel built over
 * the full currency model. Every deeper call goes straight to the TreeDataNode. Listeners are
 * registered on the full currency model, not on the partial one.
 */
package com.calnolio.summa.client.sections.viewconfig.widgets;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.sections.PartialTreeDataModel;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;

class CurrencyTreeAdapter implements TreeAdapter {

	private final TreeDataModel currencyDataModel = DimensionAccess.getInstance().getCurrency2TreeDataModel();
	private final PartialTreeDataModel partialCurrencyModel = new PartialTreeDataModel(currencyDataModel, 1350L);

	@Override
	public void addDataModelListener(DataModelListener listener) {
		DataModelAccess.addDataModelListener(currencyDataModel, listener);
	}

	@Override
	public void removeDataModelListener(DataModelListener listener) {
		DataModelAccess.removeDataModelListener(currencyDataModel, listener);
	}

	@Override
	public Object getChild(Object parent, int index) {
		if (parent instanceof TreeDataNode) {
			return ((TreeDataNode) parent).getChild(index);
		} else {
			// The index is ignored here: whatever its value, the top level's only child is the
			// partial model's root.
			return partialCurrencyModel.getRoot();
		}
	}

	@Override
	public int getChildCount(Object parent) {
		if (parent instanceof TreeDataNode) {
			return ((TreeDataNode) parent).getChildCount();
		} else {
			// One, because the top level holds only the partial model's root.
			return 1;
		}
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		if (parent instanceof TreeDataNode) {
			return ((TreeDataNode) parent).getIndexOfChild((TreeDataNode) child);
		} else {
			return 0;
		}
	}

	@Override
	public Object getParent(TreeDataNode node) {
		return node.getParent();
	}

}
