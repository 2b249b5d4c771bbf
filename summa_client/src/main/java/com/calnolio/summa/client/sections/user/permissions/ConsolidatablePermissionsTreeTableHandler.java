/*
 * Shows and edits accounting-area access permissions in a tree table, one row per accounting-area
 * node. rebuildTreeTableModel wraps the accounting-area data model in an inner model. That model
 * turns each node and column into a Permission through createNodePermission and asks the handler
 * for its state. It also sends checkbox edits back to the handler's grant and revoke methods.
 * isPermissionEditable and grantPermission both scan the store's accounting-area permissions, so
 * what is already granted limits which cells can change and which write permissions a new grant
 * clears.
 */
package com.calnolio.summa.client.sections.user.permissions;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.treetable.LNTreeTableExpansionController;
import com.calnolio.permission.PermissionStore;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaDataModel;
import com.calnolio.user.shared.permission.ParentUserGroupsPermissionStoresOwner;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Function;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConsolidatablePermissionsTreeTableHandler extends CategoryPermissionsTreeTableHandler {

  ConsolidatablePermissionsTreeTableHandler(
      UIContext uiContext,
      PermissionsTabModel model,
      AppFrameViewConfig appFrameViewConfig,
      boolean grantEnabled,
      boolean revokeEnabled,
      boolean ignoreEnabled,
      boolean allowWrite) {
    // The data model is picked here once by getAccountingAreaModel. rebuildTreeTableModel picks it
    // again on each rebuild, so a change in the user's rights shows on the next rebuild.
    super(
        uiContext,
        model,
        appFrameViewConfig,
        true,
        grantEnabled,
        revokeEnabled,
        ignoreEnabled,
        allowWrite,
        getAccountingAreaModel(),
        CategoryType.CONSOLIDATABLE);
  }

  @Override
  @SuppressWarnings("unchecked")
  protected void rebuildTreeTableModel(boolean expandAll) {
    // The raw Function carries the typed factory into setModelWithFactory. The factory wraps
    // whatever tree data model it is given in the inner model and passes isGrantable() as its
    // editable flag.
    Function function =
        (Function<TreeDataModel, AbstractPermissionsExplorerTreeTableModel>)
            model ->
                new ConsolidatablePermissionsTreeTableModel(
                    getUiContext(),
                    model,
                    isGrantable(),
                    getAppFrameViewConfig());
    setModelWithFactory(getAccountingAreaModel(), function);
    if (expandAll) {
      // With expandAll, only the first level below the root is opened, not the whole tree.
      getTreeTable().expandPathes(new LNTreeTableExpansionController.ShowLevels(1));
    }
  }

  @Override
  protected Permission getPermission(TreeDataNode dataNode, int column) {
    // Checkbox cells use the grant form of the permission, while the tooltip below uses the revoke
    // form (grant false) for the same node and column.
    return createNodePermission(dataNode, column, true);
  }

  @Override
  @Nullable
  protected Permission getPermissionForToolTip(TreeDataNode dataNode, int column) {
    return createNodePermission(dataNode, column, false);
  }

  @Override
  protected boolean isPermissionHolder(TreeDataNode dataNode) {
    // Every node counts as a holder, so every row gets permission cells and accepts edits.
    return true;
  }

  @Override
  @NotNull
  protected Data getDimensionName() {
    // Always throws; rows and labels come from the inner model instead.
    throw new UnsupportedOperationException("Uses his own tree table model!");
  }

  @Override
  protected boolean isPermissionEditable(TreeDataNode node, int column) {
    // Base-class rules come first, and only a cell they allow is checked further against the
    // store.
    if (!super.isPermissionEditable(node, column)) {
      return false;
    }
    Permission p = createNodePermission(node, column, true);
    PermissionStore permissionStore = getPermissionStore();
    boolean editable = permissionStore.isEditable(p);
    if (editable) {
      // Each stored accounting-area permission above this cell can lock it. When the store knows
      // parent user groups, only permissions granted directly to it take part; any other store
      // treats all of them as direct.
      Iterator<?> it = permissionStore.getPermissionIterator("AccountingAreaAccessPermission");
      while (it.hasNext()) {
        Permission other = (Permission) it.next();
        boolean isDirectlyGranted = true;
        if ((Object) permissionStore instanceof ParentUserGroupsPermissionStoresOwner) {
          isDirectlyGranted =
              ((ParentUserGroupsPermissionStoresOwner) (Object) permissionStore)
                  .grantsPermissionDirectly(other);
        }
        if (isDirectlyGranted) {
          // If p lies below other's object, other locks the cell when it does not include children
          // or when it is a write permission. A direct read grant with children included on a
          // parent leaves the isEditable answer as it was.
          if (isChildOf(p, other.getObjectID())) {
            if (!other.isChildrenIncluded()) {
              return false;
            }
            if (other.isWritePermission()) {
              return false;
            }
            editable = true;
          }
        }
      }
    }
    return editable;
  }

  @Override
  public int getChildCountForOriginalNode(TreeDataNode dataNode) {
    // Looks the node up by object ID in the filtered accounting-area model, whichever model the
    // table shows, and reports 0 when the node is not found there.
    TreeDataNode originalNode =
        DimensionAccess.getInstance().getAccountingAreaDataModel().getConsolidatable(dataNode.getObjectID());
    return originalNode != null ? originalNode.getChildCount() : 0;
  }

  private class ConsolidatablePermissionsTreeTableModel
      extends AbstractPermissionsExplorerTreeTableModel {

    private ConsolidatablePermissionsTreeTableModel(
        UIContext uiContext,
        TreeDataModel treeDataModel,
        boolean editable,
        AppFrameViewConfig appFrameViewConfig) {
      super(
          uiContext,
          ConsolidatablePermissionsTreeTableHandler.this,
          treeDataModel,
          ConsolidatablePermissionsTreeTableHandler.this.getTreeTable(),
          editable,
          appFrameViewConfig);
    }

    @Override
    public Object getColumnLabel(int row, int column) {
      // Row -2 is the header row. Only column 1 gets a label there, and the other columns stay
      // empty.
      if (row == -2) {
        if (column == 1) {
          return UIText.DE("Belege");
        }
        return null;
      }
      return super.getColumnLabel(row, column);
    }

    @Override
    public LNTableCellType getCellType(Object rowItem, int column) {
      if (!(rowItem instanceof TreeDataNode)) {
        return super.getCellType(rowItem, column);
      }
      TreeDataNode dataNode = (TreeDataNode) rowItem;
      return TreeCellTypes.getCellType(dataNode);
    }

    @Override
    public Object getDataItem(Object rowItem, int column) {
      // Column 0 holds the node itself and columns 1 and 2 its read and write state, built from
      // the grant and revoke forms. Column 3 holds the read tooltip, and every column from 4 up
      // holds the write tooltip.
      TreeDataNode dataNode = (TreeDataNode) rowItem;
      if (column == 0) {
        return dataNode;
      } else if (column < 3) {
        if (ConsolidatablePermissionsTreeTableHandler.this.isPermissionHolder(dataNode)) {
          Permission grantPerm = createNodePermission(dataNode, column, true);
          Permission revokePerm = createNodePermission(dataNode, column, false);
          return ConsolidatablePermissionsTreeTableHandler.this.getPermissionState(grantPerm, revokePerm, dataNode);
        } else {
          return null;
        }
      } else if (column == 3) {
        return ConsolidatablePermissionsTreeTableHandler.this.getReadToolTip(dataNode);
      } else {
        return ConsolidatablePermissionsTreeTableHandler.this.getWriteToolTip(dataNode);
      }
    }

    @Override
    protected boolean setDataItem(Object rowItem, int column, Object value) {
      TreeDataNode dataNode = (TreeDataNode) rowItem;
      // Edits in column 0 are ignored, and the method reports true in every case.
      if (column >= 1) {
        if (ConsolidatablePermissionsTreeTableHandler.this.isPermissionHolder(dataNode)) {
          Permission permission = createNodePermission(dataNode, column, true);
          // Assignable nodes take a Boolean: true grants, while false or null revokes.
          if (ConsolidatablePermissionsTreeTableHandler.this.isAssignableNode(dataNode)) {
            boolean grant;
            if (value == null) {
              grant = false;
            } else {
              grant = (Boolean) value;
            }
            if (grant) {
              ConsolidatablePermissionsTreeTableHandler.this.grantPermission(permission, dataNode);
            } else {
              ConsolidatablePermissionsTreeTableHandler.this.revokePermission(permission, dataNode);
            }
          } else {
            // Other nodes take a ChildrenMode. Both the plain permission and its
            // createIncludeChildren(false) variant are revoked first. For a mode other than NONE,
            // one variant is then granted, with children included only for INCLUDE_CHILDREN.
            LNMultiCheckBoxConsolidatablePermissionRenderer.ChildrenMode childrenMode =
                (LNMultiCheckBoxConsolidatablePermissionRenderer.ChildrenMode) value;
            if (childrenMode == null
                || childrenMode.equals(LNMultiCheckBoxConsolidatablePermissionRenderer.ChildrenMode.NONE)) {
              ConsolidatablePermissionsTreeTableHandler.this.revokePermission(permission, dataNode);
              Permission pChildren = permission.createIncludeChildren(false);
              ConsolidatablePermissionsTreeTableHandler.this.revokePermission(pChildren, dataNode);
            } else {
              ConsolidatablePermissionsTreeTableHandler.this.revokePermission(permission, dataNode);
              Permission pChildren = permission.createIncludeChildren(false);
              ConsolidatablePermissionsTreeTableHandler.this.revokePermission(pChildren, dataNode);
              pChildren = permission.createIncludeChildren(
                  childrenMode.equals(LNMultiCheckBoxConsolidatablePermissionRenderer.ChildrenMode.INCLUDE_CHILDREN));
              ConsolidatablePermissionsTreeTableHandler.this.grantPermission(pChildren, dataNode);
            }
          }
        }
      }
      return true;
    }
  }

  /**
   * Users who may edit the user and user-group workspace get the unfiltered model, and everyone
   * else gets the filtered one. The check runs again on every call.
   */
  private static AccountingAreaDataModel getAccountingAreaModel() {
    if (com.calnolio.permission.SecurityManager.current().canEditUserAndUserGroupsWorkspace()) {
      return DimensionAccess.getInstance().getUnfilteredAccountingAreaDataModel();
    } else {
      return DimensionAccess.getInstance().getAccountingAreaDataModel();
    }
  }

  private static Permission createNodePermission(TreeDataNode dataNode, int serverColumn, boolean grant) {
    // Columns 2 and 4 mean write and all others mean read, so each tooltip column maps to the same
    // permission as its checkbox column.
    boolean write = serverColumn == 2 || serverColumn == 4;
    // node 1401 and the root node (-1) stand for all accounting areas
    if (dataNode.getObjectID() == 1401L
        || dataNode.getObjectID() == -1L) {
      // The grant flag plays no part in this all-areas permission.
      return SummaPermissions.createAllAccountingAreaAccessPermission(write);
    }
    return getAccountingAreaModel().createPermission(dataNode.getObjectID(), write, grant);
  }

  @Override
  void grantPermission(Permission permission, TreeDataNode treeDataNode) {
    // Granting a read permission without children first revokes every stored write permission
    // below its object. These are gathered into a set before any is revoked, so the store does not
    // change while its iterator runs.
    if (!permission.isChildrenIncluded() && !permission.isWritePermission()) {
      Iterator<?> iterator =
          getPermissionStore().getPermissionIterator("AccountingAreaAccessPermission");
      Set<Permission> permissionsToRevoke = new HashSet<>();
      while (iterator.hasNext()) {
        Permission perm = (Permission) iterator.next();
        if (perm.isWritePermission() && isChildOf(perm, permission.getObjectID())) {
          permissionsToRevoke.add(perm);
        }
      }
      for (Permission perm : permissionsToRevoke) {
        revokePermission(perm, treeDataNode);
      }
    }
    super.grantPermission(permission, treeDataNode);
  }
}
