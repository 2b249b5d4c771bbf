/*
 * Maps the time-level tree onto the permissions table. The node with object ID 1202 holds the
 * all-time-levels permission, and each TimeLevelTreeDataNode holds the permission for its own
 * level. Column 2 asks for the execute variant and any other column for plain access. The data
 * model is chosen once at construction from the current user's rights, and the tree is expanded
 * after each full rebuild.
 */
package com.calnolio.summa.client.sections.user.permissions;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import ln.base_data.Data;
import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;

/**
 * Permissions handler for time levels.
 */
public class TimeLevelPermissionsTreeTableHandler extends CategoryPermissionsTreeTableHandler {

    TimeLevelPermissionsTreeTableHandler(UIContext uiContext, PermissionsTabModel parent, AppFrameViewConfig viewConfig
            , boolean showPermissionAttribution, boolean assignmentChangesAllowed, boolean inherited, boolean allowOverwritteAttribution) {
        super(uiContext, parent, viewConfig, false, showPermissionAttribution, assignmentChangesAllowed, inherited,
                allowOverwritteAttribution, createTimeLevelDataModel(), CategoryType.TIME_LEVEL);
    }

    @Override
    protected void rebuildTreeTableModel(boolean rebuildExistingChilisQuestion) {
        // Expansion runs after the superclass rebuild so it applies to the newly built tree.
        super.rebuildTreeTableModel(rebuildExistingChilisQuestion);
        if (rebuildExistingChilisQuestion) {
            getTreeTable().expandAll();
        }
    }

    @Override
    protected boolean isPermissionHolder(TreeDataNode node) {
        // Every other node is only structure and gets no checkboxes.
        return node.getObjectID() == 1202L || node instanceof TimeLevelTreeDataNode;
    }

    @Override
    protected Permission getPermission(TreeDataNode node, int column) {
        // Example: a time level with object ID 42 in column 2 yields
        // createTimeLevelAccessPermission(42, true); in column 1 it yields the same permission
        // with execute false.
        boolean execute = column == 2;
        if (node.getObjectID() == 1202L) {
            return SummaPermissions.createAllTimeLevelAccessPermission(execute);
        } else {
            return SummaPermissions.createTimeLevelAccessPermission(node.getObjectID(), execute);
        }
    }

    @NotNull
    @Override
    protected Data getDimensionName() {
        return (Data) CategoryType.TIME_LEVEL.getNodeName();
    }

    private static TreeDataModel createTimeLevelDataModel() {
        // Users who may edit user and user-group workspaces see the unfiltered time levels, others
        // the filtered ones; this is decided only when the handler is constructed.
        return com.calnolio.permission.SecurityManager.current().canEditUserAndUserGroupsWorkspace() ? DimensionAccess.getInstance().getUnfilteredTimeLevelDataModel() : DimensionAccess.getInstance().getTimeLevelDataModel();
    }
}
