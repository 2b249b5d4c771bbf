/*
 * Tree-table model for permission explorers that shows a label fixed at construction in the header
 * of column 1 and returns null for the other header cells. Every non-header cell falls through to
 * the base explorer model unchanged.
 */
package com.calnolio.summa.client.sections.user.permissions;

import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * This is the Explorer's model, which shows the given header label in the first column header.
 */
public class PermissionExplorerTreeTableModel extends AbstractPermissionsExplorerTreeTableModel {

    private final Data headerLabel;

    PermissionExplorerTreeTableModel(@NotNull Data headerLabel, UIContext uiContext,
            AbstractPermissionsTreeTableHandler permissionsTabModel, TreeDataModel treeDataModel,
            LNTreeTable treeTable, boolean isEditable, AppFrameViewConfig appFrameViewConfig) {
        super(uiContext, permissionsTabModel, treeDataModel, treeTable, isEditable, appFrameViewConfig);
        this.headerLabel = headerLabel;
    }

    @Override
    public Object getColumnLabel(int row, int column) {
        // -2 denotes the column header row
        if (row == -2) {
            // Only column 1 of the header row (-2) gets the label; e.g. column 0 or 2 returns
            // null, while any other row delegates to the superclass.
            if (column == 1) {
                return headerLabel;
            } else {
                return null;
            }
        } else {
            return super.getColumnLabel(row, column);
        }
    }
}
