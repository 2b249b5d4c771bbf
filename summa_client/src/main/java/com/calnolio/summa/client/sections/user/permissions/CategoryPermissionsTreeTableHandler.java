/*
 * Base for permission tree-table handlers that belong to one CategoryType. It stores that category
 * and reports its node name as the category name. It also maps a pair of grant and ungrant
 * permissions onto the state that a row shows. The constructors forward their flags and the tree
 * data model to the superclass; they differ only in argument order or, in the third form, in
 * having separate flags for granted and ungranted permissions. getPermissionState reads the
 * handler's current permission store and returns a Boolean for assignable nodes or a ChildrenMode
 * for all others.
 */
package com.calnolio.summa.client.sections.user.permissions;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.permission.PermissionStore;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.user.shared.permission.ParentUserGroupsPermissionStoresOwner;

import ln.base_data.Data;
import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;

abstract class CategoryPermissionsTreeTableHandler
        extends AbstractUnmodifiableOriginalTreeDataModelTreeTableHandler {

    /**
     * Fixed at construction; this class reads nothing from it but its node name.
     */
    private final CategoryType category;

    /**
     * The superclass receives the arguments in this same order, with the tree data model placed
     * before the explicit-read, explicit-write and inherited flags.
     */
    CategoryPermissionsTreeTableHandler(UIContext uiContext, PermissionsTabModel tabModel, AppFrameViewConfig tabFrameViewConfig,
            boolean hasRowSpecificPermissions, boolean limitedToRowPermissions, TreeDataModel treeDataModel,
            boolean hasExplicitReadPermissions, boolean hasExplicitWritePermissions, boolean hasInheritedPermissions,
            CategoryType category) {
        super(uiContext, tabModel, tabFrameViewConfig, hasRowSpecificPermissions, limitedToRowPermissions, treeDataModel,
                hasExplicitReadPermissions, hasExplicitWritePermissions, hasInheritedPermissions);
        this.category = category;
    }

    /**
     * As the first constructor, with the data model after all five flags.
     */
    CategoryPermissionsTreeTableHandler(UIContext uiContext, PermissionsTabModel tabModel, AppFrameViewConfig tabFrameViewConfig,
            boolean hasRowSpecificPermissions, boolean limitedToRowPermissions, boolean hasExplicitReadPermissions,
            boolean hasExplicitWritePermissions, boolean hasInheritedPermissions, TreeDataModel treeDataModel, CategoryType category) {
        this(uiContext, tabModel, tabFrameViewConfig, hasRowSpecificPermissions, limitedToRowPermissions, treeDataModel,
                hasExplicitReadPermissions, hasExplicitWritePermissions, hasInheritedPermissions, category);
    }

    /**
     * Takes separate row-specific flags for granted and ungranted permissions plus
     * canOnlyAssignOwnPermissions, and passes them all to the matching superclass constructor.
     */
    CategoryPermissionsTreeTableHandler(UIContext uiContext, PermissionsTabModel tabModel, AppFrameViewConfig tabFrameViewConfig,
            boolean hasRowSpecificGrantedPermissions, boolean hasRowSpecificUngrantedPermissions,
            boolean canOnlyAssignOwnPermissions, boolean hasExplicitReadPermissions, boolean hasExplicitWritePermissions,
            boolean hasInheritedPermissions, TreeDataModel treeDataModel, CategoryType category) {
        super(uiContext, tabModel, tabFrameViewConfig, hasRowSpecificGrantedPermissions, hasRowSpecificUngrantedPermissions,
                canOnlyAssignOwnPermissions, treeDataModel, hasExplicitReadPermissions, hasExplicitWritePermissions,
                hasInheritedPermissions);
        this.category = category;
    }

    @Override
    @NotNull
    protected final Data getCategoryName() {
        return category.getNodeName();
    }

    /**
     * Returns Object because the result type depends on the node: a Boolean for assignable nodes
     * and a ChildrenMode otherwise, so callers must check which one they got.
     */
    Object getPermissionState(@NotNull Permission grantPermission, @NotNull Permission ungrantPermission,
            @NotNull TreeDataNode node) {
        PermissionStore permissionStore = getPermissionStore();

        boolean grants;
        boolean ungrants;
        // Stores that own parent user groups are asked only whether they grant a permission
        // directly; every other store is queried through grantsPermission.
        if (permissionStore instanceof ParentUserGroupsPermissionStoresOwner) {
            grants = ((ParentUserGroupsPermissionStoresOwner) permissionStore)
                    .grantsPermissionDirectly(grantPermission);
            ungrants = ((ParentUserGroupsPermissionStoresOwner) permissionStore)
                    .grantsPermissionDirectly(ungrantPermission);
        } else {
            grants = permissionStore.grantsPermission(grantPermission);
            ungrants = permissionStore.grantsPermission(ungrantPermission);
        }

        // An assignable node gets a single on/off state, which is set when either the grant or the
        // ungrant permission is present.
        if (isAssignableNode(node)) {
            return (grants || ungrants);
        }
        // Grant takes precedence over ungrant. grants=true gives INCLUDE_CHILDREN even when
        // ungrants is also true. grants=false with ungrants=true gives EXCLUDE_CHILDREN. Both
        // false gives NONE.
        return grants
               ? LNMultiCheckBoxConsolidatablePermissionRenderer.ChildrenMode.INCLUDE_CHILDREN
               : (ungrants ? LNMultiCheckBoxConsolidatablePermissionRenderer.ChildrenMode.EXCLUDE_CHILDREN
                           : LNMultiCheckBoxConsolidatablePermissionRenderer.ChildrenMode.NONE);
    }

}
