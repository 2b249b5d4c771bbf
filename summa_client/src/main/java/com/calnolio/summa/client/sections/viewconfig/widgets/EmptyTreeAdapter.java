/*
 * Presents a tree with no content. The child count is zero for every parent, listener registration
 * does nothing, and the lookups that need an existing child throw UnsupportedOperationException.
 */
package com.calnolio.summa.client.sections.viewconfig.widgets;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.datamodel.DataModelListener;

class EmptyTreeAdapter implements TreeAdapter {

	@Override
	public void addDataModelListener(DataModelListener listener) {
		// Nothing
	}
	@Override
	public void removeDataModelListener(DataModelListener listener) {
		// Nothing
	}

	@Override
	public Object getChild(Object parent, int index) {
		throw new UnsupportedOperationException();
	}
	@Override
	public int getChildCount(Object parent) {
		// With zero children, a caller that follows the count never has a node to pass to the
		// throwing methods.
		return 0;
	}
	@Override
	public int getIndexOfChild(Object parent, Object child) {
		throw new UnsupportedOperationException();
	}
	@Override
	public Object getParent(TreeDataNode node) {
		throw new UnsupportedOperationException();
	}

}
