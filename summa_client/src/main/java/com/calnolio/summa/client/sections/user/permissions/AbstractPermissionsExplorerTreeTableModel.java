/*
 * Adapts a permission tree to the explorer tree table. Column 0 holds the node and columns 1 and 2
 * hold the holder's own read and write permissions. When inherited columns are shown, columns 3
 * and 4 hold the names of the user groups that grant them. Cell values, tool tips and edits all go
 * through the handler, whose per-node permission cache feeds getDataItem and setDataItem. With
 * inherited columns on, the header gets an extra label row, row -2, whose labels at columns 1 and
 * 3 each span two columns.
 */
package com.calnolio.summa.client.sections.user.permissions;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.applicationframe.context.DefaultExplorerContextImpl;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableCell;
import com.calnolio.sarah.client.view.ExplorerTreeViewModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.user.shared.permission.ParentUserGroupsPermissionStoresOwner;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.permission.Permission;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractPermissionsExplorerTreeTableModel extends ExplorerTreeViewModel {
    /**
     * One shared cell type is returned for every cell, whatever the node or column.
     */
    private static final LNTableCellType COPYABLE_CELL_TYPE = new LNTableCellType("copyable");
    private final AbstractPermissionsTreeTableHandler handler;

    /**
     * When true, the table has 5 columns and two label rows; when false, 3 columns and one label
     * row.
     */
    private final boolean showInheritedColumns;

    protected AbstractPermissionsExplorerTreeTableModel(UIContext context, AbstractPermissionsTreeTableHandler handler, TreeDataModel model, LNTreeTable treeTable, boolean showInheritedColumns, AppFrameViewConfig appFrameViewConfig) {
        super(model, new DefaultExplorerContextImpl(context, treeTable, appFrameViewConfig));
        this.showInheritedColumns = showInheritedColumns;
        this.handler = handler;
    }

    @Override
    public @NotNull Data getToolTip(LNTreeTableCell cell, boolean ambiguous) {
        Object node = cell.getNode();
        if (node instanceof TreeDataNode) {
            return handler.getToolTipData((TreeDataNode)node, cell.getColumn());
        }
        return Text.NIL;
    }

    @Override
    public LNTableCellType getCellType(Object node, int column) {
        return COPYABLE_CELL_TYPE;
    }

    @Override
    public Object getColumnLabel(int row, int column) {
        // Row -1 holds one label per column, and any column from 4 on gets the last label. Any
        // other row labels only columns 1 and 3, which getColumnLabelSpanning widens to two
        // columns in row -2, so columns 2 and 4 there get null.
        if (row == -1) {
            if (column == 0) {
                return UIText.DE("Berechtigung");
            } else if (column == 1) {
                return UIText.DE("Lesen");
            } else if (column == 2) {
                return UIText.DE("Schreiben");
            } else if (column == 3) {
                return UIText.DE("Lesen");
            } else {
                return UIText.DE("Schreiben");
            }
        } else {
            if (column == 1) {
                return UIText.DE("Eigene");
            } else if (column == 3) {
                return UIText.DE("Geerbte");
            }
        }
        return null;
    }

    @Override
    public Object getDataItem(Object node, int column) {
        if (node instanceof AbstractPermissionsTreeTableHandler.FakeRootNode) {
            // fake root node is invisible, so no data item is needed.
            return null;
        }
        TreeDataNode n = (TreeDataNode)node;
        if (column == 0) {
            return n;
        } else if (column < 3) { // normal and own columns
            if (handler.isPermissionHolder(n)) {
                // Served from the handler's per-node cache, which getPermission fills on first
                // use; a missing or NIL permission leaves the cell empty.
                Permission p = handler.getCachedPermission(n, column);
                if (p == null || p.isNIL()) {
                    return null;
                }
                // Stores that track parent user groups are asked through grantsPermissionDirectly
                // rather than grantsPermission; the groups that grant the permission are listed in
                // columns 3 and 4 instead.
                if ((Object) handler.getPermissionStore() instanceof ParentUserGroupsPermissionStoresOwner) {
                    return ((ParentUserGroupsPermissionStoresOwner) (Object) handler.getPermissionStore()).grantsPermissionDirectly(p);
                }
                return handler.getPermissionStore().grantsPermission(p);
            } else {
                return null;
            }
        } else if (column == 3) {
            // Columns 3 and 4 return the tool tip String: the sorted, comma-separated group names,
            // or null for category nodes and for stores without parent groups.
            return handler.getReadToolTip(n);
        } else {
            return handler.getWriteToolTip(n);
        }
    }

    protected boolean setDataItem(Object node, int column, Object value) {
        TreeDataNode n = (TreeDataNode)node;
        if (column >= 1) {
		    if(handler.isPermissionHolder(n)) {
                // A null value counts as unchecked, so it revokes the cached permission; grant and
                // revoke both drop the node's cache entries and refresh the table.
                boolean b = value == null ? false : ((Boolean)value).booleanValue();
                Permission p = handler.getCachedPermission(n, column);
			    if(b) {
                    handler.grantPermission(p, n);
			    } else {
                    handler.revokePermission(p, n);
			    }
			}
		}
		
		// Returns true even when the column or node led to no change.
		return true;
    }

    @Override
    public int getColumnCount() {
        return showInheritedColumns ? 5 : 3;
    }

    @Override
    public int getColumnLabelSpanning(int row, int column) {
        // In row -2 the labels starting at columns 1 and 3 cover two columns each; every other
        // label covers one.
        if (row == -2 && column == 1) {
            return 2;
        } else if (row == -2 && column == 3) {
            return 2;
        } else return 1;
    }

    @Override
    public int getColumnLabelRowCount() {
        return showInheritedColumns ? 2 : 1;
    }
}
