/*
 * Tree-view access to one backing model: listener registration plus child, count, index and parent
 * lookups, with a parent that is not a TreeDataNode usually meaning the top level.
 */
package com.calnolio.summa.client.sections.viewconfig.widgets;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.datamodel.DataModelListener;

interface TreeAdapter {

	void addDataModelListener(DataModelListener listener);
	void removeDataModelListener(DataModelListener listener);

	Object getChild(Object parent, int index);
	int getChildCount(Object parent);
	int getIndexOfChild(Object parent, Object child);
	Object getParent(TreeDataNode node);

}
