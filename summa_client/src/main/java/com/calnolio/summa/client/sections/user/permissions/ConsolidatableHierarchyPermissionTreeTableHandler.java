/*
 * Handles the permission tree table for the consolidatable organisation-element hierarchy, which
 * has a single permission column, column 1. Its cell holds a Boolean for assignable nodes and a
 * ChildrenMode for the others. setDataItem turns that value into revoke and grant calls on the
 * node's write permission, with or without children. grantPermission first clears matching write
 * permissions when a plain read permission is granted, and isPermissionEditable checks the
 * directly granted permissions for which isChildOf holds. The organisation-element data model is
 * filtered or unfiltered depending on whether the current user may edit the user and user-group
 * workspace.
 */
package com.calnolio.summa.client.sections.user.permissions;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.treetable.LNTreeTableExpansionController;
import com.calnolio.permission.PermissionStore;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.sections.user.permissions.LNMultiCheckBoxConsolidatablePermissionRenderer.ChildrenMode;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.datamodel.OrganisationElementDataModel;
import com.calnolio.user.shared.permission.ParentUserGroupsPermissionStoresOwner;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.function.Function;

import ln.base_data.Data;
import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConsolidatableHierarchyPermissionTreeTableHandler extends CategoryPermissionsTreeTableHandler {

    ConsolidatableHierarchyPermissionTreeTableHandler(UIContext uiContext,
                                                      PermissionsTabModel permissionsTabModel,
                                                      AppFrameViewConfig appFrameViewConfig,
                                                      boolean permissionsMultipleCheckBoxEnabled,
                                                      boolean grantable,
                                                      boolean grantingInheritedPermissionsEnabled,
                                                      boolean grantingMultipleOwnerPermissionsEnabled) {
        // The data model is picked once here, but createPermission2 calls
        // getOrganisationElementDataModel again each time, so the security check is repeated for
        // every permission it builds.
        super(uiContext, permissionsTabModel, appFrameViewConfig, true, true, permissionsMultipleCheckBoxEnabled, grantable, grantingInheritedPermissionsEnabled, grantingMultipleOwnerPermissionsEnabled, getOrganisationElementDataModel(), CategoryType.CONSOLIDATABLE_HIERARCHY);
    }

    @Override
    protected void rebuildTreeTableModel(boolean firstBuild){

        // The base class builds the model through this factory, so this handler's explorer model
        // with its own column layout is used.
        Function<TreeDataModel, AbstractPermissionsExplorerTreeTableModel> f = m -> new ConsolidatableHierarchyTableModel(getUiContext(), m, isGrantable(), getAppFrameViewConfig());

        setModelWithFactory(getTreeDataModel(), f);
        // Only the first build opens one level; later rebuilds do not expand anything here.
        if(firstBuild) getTreeTable().expandPathes(new LNTreeTableExpansionController.ShowLevels(1));
    }

    @Override
    protected Permission getPermission(TreeDataNode node, int column) {
        // Only column 1 carries a permission. The cell uses the write variant, while the tooltip
        // below uses the read variant (writePermission false).
        if(column == 1) return createPermission2(node,true);
        else return null;
    }

    @Override
    protected @Nullable Permission getPermissionForToolTip(TreeDataNode node, int column) {
        if(column == 1) return createPermission2(node,false);
        else return null;
    }

    @Override
    protected boolean isPermissionHolder(TreeDataNode node) {
        if(node instanceof FakeRootNode) return false; // the fake root node does not hold permissions
        else {
            // A node ID of -1 marks a non-holder, while a null ID counts as a holder. For example,
            // ID 5 gives true, -1 gives false, and null gives true.
            return node.getNodeID() == null || !node.getNodeID().equals(-1);
        }
    }

    @Override
    protected boolean isReadOrWritePermissionGranted(TreeDataNode node) {
        if(!isPermissionHolder(node)) return false;
        Object state = getPermissionState(node);
        // Granted means a Boolean true for assignable nodes, or any ChildrenMode other than NONE
        // for the others.
        if(state instanceof Boolean && (Boolean) state) return true;
        return state instanceof ChildrenMode && !state.equals(ChildrenMode.NONE);
    }

    @Override
    protected @NotNull Data getDimensionName() {
        // This handler never reads a dimension name, so calling this method throws an
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("Uses his own tree table model!");
    }

    @Override
    void grantPermission(Permission permission, TreeDataNode node) {
        // The clean-up runs only for a read permission without children. Matches are collected
        // into a set first, so the store is not changed while its iterator is still in use.
        if(!( permission.isChildrenIncluded() || permission.isWritePermission())){
            // remove all write permissions, that will get replaced by this read permission
            Iterator<Permission> permissionIterator = getPermissionStore().getPermissionIterator("ConsolidatableHierarchyAccessPermission");
            Collection<Permission> writeConsolidatableHierarchyAccessPermissionToRemove = new HashSet<>();
            while (permissionIterator.hasNext()){
                Permission p = permissionIterator.next();
                if(p.isWritePermission() && isChildOf(p, permission.getObjectID())){
                    writeConsolidatableHierarchyAccessPermissionToRemove.add(p);
                }
            }
            for(Permission explicitlyDefinedWritePermission : writeConsolidatableHierarchyAccessPermissionToRemove) revokePermission(explicitlyDefinedWritePermission, node);
        }
        // After any clean-up, the grant itself always goes through the base implementation.
        super.grantPermission(permission, node);
    }

    @Override
    protected boolean isPermissionEditable(TreeDataNode node, int column){
        if(!super.isPermissionEditable(node, column)) return false;
        // The node's write permission is checked; the loop below runs only if the store already
        // reports it as editable.
        Permission p = createPermission2(node, true);
        PermissionStore ps = getPermissionStore();
        boolean editable = ps.isEditable(p);

        if(editable){
            Iterator<Permission> permissionIterator = ps.getPermissionIterator("ConsolidatableHierarchyAccessPermission");
            while (permissionIterator.hasNext()){
                Permission explicitlyDefinedWritePermission = permissionIterator.next();
                boolean grantedDirectly = true;
                // Stores that are not parent-group owners count every permission as granted
                // directly.
                if(ps instanceof ParentUserGroupsPermissionStoresOwner) grantedDirectly = ((ParentUserGroupsPermissionStoresOwner) ps).grantsPermissionDirectly(explicitlyDefinedWritePermission);
                // The first matching permission without children returns false at once, while
                // matching permissions that include children leave the result editable.
                if(grantedDirectly && isChildOf(p, explicitlyDefinedWritePermission.getObjectID())){
                    if(explicitlyDefinedWritePermission.isChildrenIncluded())
                        editable = true;
                    else
                        return false;
                }
            }
        }

        return editable;
    }

    // ---------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------
    // EXPLORER
    private class ConsolidatableHierarchyTableModel extends AbstractPermissionsExplorerTreeTableModel {

        private ConsolidatableHierarchyTableModel(UIContext uiContext,
                                                  TreeDataModel treeDataModel,
                                                  boolean grantable,
                                                  AppFrameViewConfig appFrameViewConfig) {
            super(uiContext, ConsolidatableHierarchyPermissionTreeTableHandler.this, treeDataModel, ConsolidatableHierarchyPermissionTreeTableHandler.this.getTreeTable(), grantable, appFrameViewConfig);
        }

        @Override
        public Object getColumnLabel(int columnIndex, int column) {
            // Row index -2 is the supplementary heading row: column 1 gets the category's node
            // name and every other column gets no label.
            if(columnIndex == HEADER_LINE_SUPPLEMENTARY_HEADING_ROW_INDEX) return column == 1 ? CategoryType.CONSOLIDATABLE_HIERARCHY.getNodeName() : null;
            else return super.getColumnLabel(columnIndex, column);
        }

        @Override
        public LNTableCellType getCellType(Object item, int column) {
            if(item instanceof TreeDataNode){
                // The cell type depends only on the node, not on the column.
                return TreeCellTypes.getCellType((TreeDataNode) item);
            }
            else return super.getCellType(item, column);
        }

        @Override
        public Object getDataItem(Object item, int column){
            TreeDataNode node = (TreeDataNode) item;
            // Column 0 is the node, columns 2 and 4 are empty, column 1 is the permission state,
            // and every other column, such as 3, shows the read tooltip.
            if(column == 0) return node;
            else if(column == 2 || column == 4){
                return null;
            }
            else if(column == 1){
                return getPermissionState(node);
            }
            else return ConsolidatableHierarchyPermissionTreeTableHandler.this.getReadToolTip(node);
        }

        @Override
        protected boolean setDataItem(Object item, int columnIndex, Object value) {
            TreeDataNode node = (TreeDataNode) item;
            if (columnIndex == 1) {
                Permission p = createPermission2(node, true);
                // Assignable nodes take a Boolean: true grants the write permission, while false
                // or null revokes it.
                if(isAssignableNode(node)){
                    if(value != null && (Boolean) value) grantPermission(p, node);
                    else revokePermission(p, node);
                }
                else {
                    ChildrenMode mode = (ChildrenMode) value;
                    if(mode != null && !mode.equals(ChildrenMode.NONE)){
                        // permission either includes children, or not

                        revokePermission(p, node);
                        revokePermission(p.createIncludeChildren(false), node);
                        p = p.createIncludeChildren(mode.equals(ChildrenMode.INCLUDE_CHILDREN));

                        grantPermission(p, node);
                    }
                    else{
                        // NONE or null leaves the node with neither variant.
                        revokePermission(p, node); // undefined
                        revokePermission(p.createIncludeChildren(false), node); // undefined
                    }
                }
            }
            // Reports success for every column, including ones where nothing was changed.
            return true;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------
    // PRIVATE
    private static OrganisationElementDataModel getOrganisationElementDataModel(){
        // Users who can edit the user and user-group workspace get the unfiltered model; everyone
        // else gets the filtered one.
        return com.calnolio.permission.SecurityManager.current().canEditUserAndUserGroupsWorkspace() ? DimensionAccess.getInstance().getUnfilteredOrganisationElementDataModel() : DimensionAccess.getInstance().getFilteredOrganisationElementDataModel();
    }

    private static Permission createPermission2(TreeDataNode node, boolean writePermission) {
        // Object IDs 1453 and -1 both map to the all-organisation-elements permission, whatever
        // the writePermission flag is.
        if(node.getObjectID() == 1453L ||  node.getObjectID() == -1L)
            return SummaPermissions.createAllOrganizationElementAccessPermission();
        else
            return getOrganisationElementDataModel().createPermission(node.getObjectID(), writePermission);
    }

    private @NotNull Object getPermissionState(TreeDataNode node) {
        // Combines the write and read variants in the base getPermissionState; callers here treat
        // the result as a Boolean or a ChildrenMode.
        return getPermissionState(createPermission2(node, true), createPermission2(node, false), node);
    }

    // ---------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------
    // CONFIG
    private static final int HEADER_LINE_SUPPLEMENTARY_HEADING_ROW_INDEX = -2;
}
