/*
 * Maps the valuation-level tree onto the permissions table. The nodes with object IDs 1126 and
 * 1127 hold the all-groups and all-deltas permissions, and ValuationLevelTreeDataNode instances
 * hold permissions only when they are a group or a delta. Group permissions exist only in column
 * 1, while delta permissions use column 2 for the execute variant. The data model is chosen once
 * at construction from the current user's rights, and the tree is expanded after each full
 * rebuild.
 */
package com.calnolio.summa.client.sections.user.permissions;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;

/**
 * Permissions handler for valuation levels.
 */
public class ValuationLevelPermissionsTreeTableHandler extends CategoryPermissionsTreeTableHandler {

    ValuationLevelPermissionsTreeTableHandler(UIContext uiContext, PermissionsTabModel parent, AppFrameViewConfig viewConfig
            , boolean showPermissionAttribution, boolean assignmentChangesAllowed, boolean inherited, boolean allowOverwritteAttribution) {
        super(uiContext, parent, viewConfig, false, showPermissionAttribution, assignmentChangesAllowed, inherited,
                allowOverwritteAttribution, createValuationLevelDataModel(), CategoryType.VALUATION_LEVEL);
    }

    @Override
    protected void rebuildTreeTableModel(boolean rebuildExistingChilisQuestion) {
        // Expansion follows the superclass rebuild so it acts on the new tree.
        super.rebuildTreeTableModel(rebuildExistingChilisQuestion);
        if (rebuildExistingChilisQuestion) {
            getTreeTable().expandAll();
        }
    }

    @Override
    protected boolean isPermissionHolder(TreeDataNode node) {
        // Valuation level nodes that are neither group nor delta hold no permission and show no
        // checkbox.
        return node.getObjectID() == 1126L
                || node.getObjectID() == 1127L
                || (node instanceof ValuationLevelTreeDataNode && (((ValuationLevelTreeDataNode) node).isValuationLevelGroup() || ((ValuationLevelTreeDataNode) node).isValuationLevelDelta()));
    }

    @Override
    protected Permission getPermission(TreeDataNode node, int column) {
        // Example: a delta node in column 2 yields createValuationLevelAccessPermission(node,
        // true), while a group node in column 2 yields null because groups have only an access
        // permission in column 1.
        boolean execute = column == 2;
        if (node.getObjectID() == 1126L) {
            return column == 1 ? SummaPermissions.createAllValuationLevelGroupAccessPermission() : null;
        } else if (node.getObjectID() == 1127L) {
            return SummaPermissions.createAllValuationLevelDeltaAccessPermission(execute);
        } else if (((ValuationLevelTreeDataNode) node).isValuationLevelGroup()) {
            return column == 1 ? SummaPermissions.createValuationLevelAccessPermission(node, false) : null;
        } else {
            return SummaPermissions.createValuationLevelAccessPermission(node, execute);
        }
    }

    @NotNull
    @Override
    protected Data getDimensionName() {
        return (Data) UIText.DE("Bewertungsebene");
    }

    private static TreeDataModel createValuationLevelDataModel() {
        // Users who may edit user and user-group workspaces get the unfiltered valuation levels,
        // others the filtered ones; decided only at construction.
        return com.calnolio.permission.SecurityManager.current().canEditUserAndUserGroupsWorkspace() ? DimensionAccess.getInstance().getUnfilteredValuationLevelTreeDataModel() : DimensionAccess.getInstance().getValuationLevelTreeDataModel();
    }
}
