/*
 * Grants access to virtual databases. Only nodes whose delegate class is the VirtualDatabase model
 * class hold a permission, and only column 1, with a non-execute access permission, carries a
 * checkbox. The table shows the part of the BI integration data model below object ID 4130, with
 * the root hidden and everything expanded after each full rebuild. While active, the handler also
 * listens to the BI integration model itself.
 */
package com.calnolio.summa.client.sections.user.permissions;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.sections.PartialTreeDataModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.SummaPermissions;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;

/**
 * Permissions handler for virtual databases.
 */
public class VirtualDatabasePermissionsTreeTableHandler extends CategoryPermissionsTreeTableHandler {

    VirtualDatabasePermissionsTreeTableHandler(UIContext uiContext, PermissionsTabModel parent, AppFrameViewConfig viewConfig
            , boolean assignmentChangesAllowed, boolean inherited, boolean allowOverwritteAttribution) {
        // Permission attribution is always shown here; this constructor takes no flag for it.
        super(uiContext, parent, viewConfig, false, true, assignmentChangesAllowed, inherited,
                allowOverwritteAttribution, createVirtualDatabaseDataModel(), CategoryType.VIRTUAL_DATABASE);
    }

    @Override
    public void activate() {
        // Each call asks createBiIntegrationDataModel again, so the listener goes to whichever
        // model DimensionAccess returns for the current user's rights at that moment; deactivate
        // removes it the same way.
        DataModelAccess.addDataModelListener(createBiIntegrationDataModel(), this);
        super.activate();
    }

    @Override
    public void deactivate() {
        DataModelAccess.removeDataModelListener(createBiIntegrationDataModel(), this);
        super.deactivate();
    }

    @Override
    protected void rebuildTreeTableModel(boolean rebuildExistingChilisQuestion) {
        super.rebuildTreeTableModel(rebuildExistingChilisQuestion);
        if (rebuildExistingChilisQuestion) {
            // hide root node
            getTreeTable().setRootVisible(false);
            getTreeTable().expandAll();
        }
    }

    @Override
    protected boolean isPermissionHolder(TreeDataNode node) {
        // The null check avoids a NullPointerException for nodes without a delegate class;
        // matching is by fully qualified class name.
        return node.getDelegateClass() != null
                && node.getDelegateClass().equals("com.calnolio.summa.database.model.biintegration.virtualdatabases.VirtualDatabase");
    }

    @Override
    protected Permission getPermission(TreeDataNode node, int column) {
        // Column 2 and any other column have no permission, so those cells get no checkbox.
        if (column == 1) {
            return SummaPermissions.createVirtualDatabaseAccessPermission(node.getObjectID(), false);
        }
        return null;
    }

    @NotNull
    @Override
    protected Data getDimensionName() {
        return (Data) UIText.DE("Virtuelle Datenbank");
    }

    private static TreeDataModel createVirtualDatabaseDataModel() {
        // The partial model exposes the BI integration tree only from the node with object ID 4130
        // downward.
        return new PartialTreeDataModel(createBiIntegrationDataModel(), 4130L);
    }

    private static TreeDataModel createBiIntegrationDataModel() {
        // Users who may edit user and user-group workspaces see the unfiltered BI integration
        // tree, others the filtered one.
        return com.calnolio.permission.SecurityManager.current().canEditUserAndUserGroupsWorkspace() ?
                DimensionAccess.getInstance().getUnfilteredBIIntegrationTreeDataModel() :
                DimensionAccess.getInstance().getBIIntegrationTreeDataModel();
    }
}
