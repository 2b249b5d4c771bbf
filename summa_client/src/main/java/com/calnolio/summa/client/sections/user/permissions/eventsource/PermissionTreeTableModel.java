/*
 * Adapts the PermissionTreeNode tree to a three-column, read-only tree table. The constructor
 * builds the root from the snapshot, which builds every category and leaf at once, and keeps the
 * snapshot's permission store for lookups. Each structural call casts its argument to
 * PermissionTreeNode and delegates to it. getDataItem gives the node label in column 0, and for
 * object leaves only, whether the store grants the read or write permission in columns 1 and 2.
 */
package com.calnolio.summa.client.sections.user.permissions.eventsource;

import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableCell;
import com.calnolio.permission.PermissionStore;
import com.calnolio.user.shared.datamodel.PermissionStoreSnapshot;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

class PermissionTreeTableModel extends AbstractLNTreeTableViewModel {

    private final PermissionStore permissionStore;

    PermissionTreeTableModel(PermissionStoreSnapshot permissions) {
        super(new RootPermissionNode(permissions));
        this.permissionStore = permissions.getPermissionStore();
    }

    @Override
    public Object getParent(Object objectValue) {
        // The assertion only runs when assertions are enabled. Without them, an argument of the
        // wrong type fails at the cast with a ClassCastException.
        assert objectValue instanceof PermissionTreeNode;
        return ((PermissionTreeNode) objectValue).getParent();
    }

    @Override
    public Object getChild(Object objectValue, int index) {
        assert objectValue instanceof PermissionTreeNode;
        return ((PermissionTreeNode) objectValue).getChildAt(index);
    }

    @Override
    public int getChildCount(Object objectValue) {
        assert objectValue instanceof PermissionTreeNode;
        return ((PermissionTreeNode) objectValue).getChildCount();
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        assert parent instanceof PermissionTreeNode
                && child instanceof PermissionTreeNode;
        // Returns -1 when the child's type does not fit the parent. For example, a category asked
        // for the index of a root node returns -1.
        return ((PermissionTreeNode) parent).getIndexOf((PermissionTreeNode) child);
    }

    public boolean isLeaf(Object objectValue) {
        assert objectValue instanceof PermissionTreeNode;
        return ((PermissionTreeNode) objectValue).isLeaf();
    }

    @Override
    public Object getDataItem(Object objectValue, int columnIndex) {
        switch (columnIndex) {
            case 0:
                // Column 0 gives a different value type for each tree level: the object view for
                // leaves, a fixed label for the root, and the resolved label for categories.
                if (objectValue instanceof ObjectPermissionNode)
                    return ((ObjectPermissionNode) objectValue).getView();
                else if (objectValue instanceof RootPermissionNode)
                    return UIName.DE("Kategorien");
                else if (objectValue instanceof CategoryPermissionNode)
                    return ((CategoryPermissionNode) objectValue).getCategoryName();
                else
                    return null;
            case 1:
                // grantsPermission is evaluated again on every call, so the cell follows the
                // store's current answer. Non-leaf rows get null.
                if (objectValue instanceof ObjectPermissionNode)
                    return permissionStore.grantsPermission(((ObjectPermissionNode) objectValue).getReadPermission());
                else
                    return null;
            case 2:
                if (objectValue instanceof ObjectPermissionNode)
                    return permissionStore.grantsPermission(((ObjectPermissionNode) objectValue).getWritePermission());
                else
                    return null;
            default:
                return null;
        }
    }

    @NotNull
    @Override
    public Data getToolTip(LNTreeTableCell cell, boolean left) {
        // Only leaf cells in column 0 get their own tooltip, which shows the object ID, for
        // example "OID: 42". Every other cell falls through to the default tooltip.
        if (cell.getColumn() == 0) {
            Object node = cell.getNode();
            if (node instanceof ObjectPermissionNode) {
                return (Data) Text.safeValueOf("OID: " + ((ObjectPermissionNode) node).getView().getObjectID());
            }
        }
        return super.getToolTip(cell, left);
    }

    /**
     * This count must match the three cases handled in getDataItem and getColumnLabel.
     */
    public int getColumnCount() {
        return 3;
    }

    public int getColumnLabelRowCount() {
        return 1;
    }

    public Object getColumnLabel(int row, int columnIndex) {
        switch (columnIndex) {
            case 0:
                return UIName.DE("Berechtigung");
            case 1:
                return UIName.DE("Lesen");
            case 2:
                return UIName.DE("Schreiben");
            default:
                return null;
        }
    }

    protected boolean setDataItem(Object objectValue, int columnIndex, Object aValue) {
        // The table is read-only, so any attempt to edit a cell throws.
        throw new UnsupportedOperationException();
    }
}
