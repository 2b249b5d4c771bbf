/*
 * Exposes the filtered organisation element model as a tree. Any parent that is not a TreeDataNode
 * is an invisible top level whose one child, at index 0, is the model root. All other structure
 * questions are answered by the nodes themselves. Listeners are attached to the same model the
 * nodes come from.
 */
package com.calnolio.summa.client.sections.viewconfig.widgets;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;

class FilteredOrganisationTreeAdapter implements TreeAdapter {

	private TreeDataModel dataModel;

	FilteredOrganisationTreeAdapter() {
		// Fetched once at construction, so every call on this adapter works on the same model
		// instance.
		dataModel = DimensionAccess.getInstance().getFilteredOrganisationElementDataModel();
	}

	@Override
	public void addDataModelListener(DataModelListener listener) {
		DataModelAccess.addDataModelListener(dataModel, listener);
	}
	@Override
	public void removeDataModelListener(DataModelListener listener) {
		DataModelAccess.removeDataModelListener(dataModel, listener);
	}

	@Override
	public Object getChild(Object parent, int index) {
		if (parent instanceof TreeDataNode) {
			return ((TreeDataNode) parent).getChild(index);
		} else {
			return dataModel.getRoot();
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
			// When parent is a node, child must be a TreeDataNode too, or the cast throws
			// ClassCastException.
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
