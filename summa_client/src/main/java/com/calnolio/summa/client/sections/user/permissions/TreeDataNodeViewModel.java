/*
 * Adapts a TreeDataNode hierarchy to the tree-table view model. It casts each model object to
 * TreeDataNode and delegates parent, child and index queries to that node. The table has a single
 * column whose cell value is the node itself, has no label rows, and rejects every edit.
 */
package com.calnolio.summa.client.sections.user.permissions;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;

class TreeDataNodeViewModel extends AbstractLNTreeTableViewModel {

    TreeDataNodeViewModel(TreeDataNode treeDataNode) {
        super(treeDataNode);
    }

    @Override
    public Object getParent(Object nodeInTreeModel) {
        return ((TreeDataNode) nodeInTreeModel).getParent();
    }

    @Override
    public Object getChild(Object parentInTreeModel, int childIndex) {
        return ((TreeDataNode) parentInTreeModel).getChild(childIndex);
    }

    @Override
    public int getChildCount(Object parentInTreeModel) {
        return ((TreeDataNode) parentInTreeModel).getChildCount();
    }

    @Override
    public int getIndexOfChild(Object parentInTreeModel, Object childInTreeModel) {
        return ((TreeDataNode) parentInTreeModel).getIndexOfChild((TreeDataNode) childInTreeModel);
    }

    @Override
    public boolean isLeaf(Object nodeInTreeModel) {
        // A node counts as a leaf only when it has no children, so a branch node that is currently
        // empty is also shown as a leaf.
        return ((TreeDataNode) nodeInTreeModel).getChildCount() == 0;
    }

    @Override
    public Object getDataItem(Object nodeInTreeModel, int columnIndex) {
        // Column 0 hands the whole node to the renderer; any other column index yields null.
        return (columnIndex == 0) ? nodeInTreeModel : null;
    }

    @Override
    public int getColumnCount() {
        return 1;
    }

    @Override
    public int getColumnLabelRowCount() {
        return 0;
    }

    @Override
    public Object getColumnLabel(int rowIndex, int columnIndex) {
        return null;
    }

    @Override
    protected boolean setDataItem(Object nodeInTreeModel, int columnIndex, Object dataItem) {
        // The model is read-only.
        return false;
    }
}
