/*
 * Shows and edits consolidation-area access permissions in a tree table. rebuildTreeTableModel
 * wraps the consolidation-area data model in an inner model that hides the first child of some
 * group nodes. The inner model also maps each node and column to a Permission through
 * createNodePermission and sends checkbox edits to the handler's grant and revoke methods. Stored
 * consolidation-area permissions limit what can change: isPermissionEditable locks cells under
 * certain direct grants, and granting a plain read permission clears the write permissions beneath
 * it.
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
import com.calnolio.user.shared.permission.ParentUserGroupsPermissionStoresOwner;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConsolidationAreaPermissionsTreeTableHandler extends CategoryPermissionsTreeTableHandler {

  ConsolidationAreaPermissionsTreeTableHandler(
      UIContext uiContext,
      PermissionsTabModel model,
      AppFrameViewConfig appFrameViewConfig,
      boolean grantEnabled,
      boolean revokeEnabled,
      boolean ignoreEnabled,
      boolean allowWrite) {
    // The model is chosen for the constructor by getConsolidationAreaModel, and the first tree
    // level is opened as soon as the base class is set up.
    super(
        uiContext,
        model,
        appFrameViewConfig,
        true,
        grantEnabled,
        revokeEnabled,
        ignoreEnabled,
        allowWrite,
        getConsolidationAreaModel(),
        CategoryType.CONSOLIDATION_AREA);
    getTreeTable().expandPathes(new LNTreeTableExpansionController.ShowLevels(1));
  }

  @Override
  @SuppressWarnings("unchecked")
  protected void rebuildTreeTableModel(boolean expandAll) {
    // The factory wraps whatever tree data model setModelWithFactory gives it in the inner model
    // and uses isGrantable() as its editable flag.
    Function function =
        (Function<TreeDataModel, AbstractPermissionsExplorerTreeTableModel>)
            model ->
                new ConsolidationAreaPermissionsTreeTableModel(
                    getUiContext(),
                    model,
                    isGrantable(),
                    getAppFrameViewConfig());
    setModelWithFactory(getConsolidationAreaModel(), function);
    if (expandAll) {
      // Rebuilds open only one level, the same as the constructor does.
      getTreeTable().expandPathes(new LNTreeTableExpansionController.ShowLevels(1));
    }
  }

  @Override
  protected Permission getPermission(TreeDataNode dataNode, int column) {
    // Checkbox cells use the grant form of the permission, while the tooltip below uses the revoke
    // form for the same node and column.
    return createNodePermission(dataNode, column, true);
  }

  @Override
  @Nullable
  protected Permission getPermissionForToolTip(TreeDataNode dataNode, int column) {
    return createNodePermission(dataNode, column, false);
  }

  @Override
  protected boolean isPermissionHolder(TreeDataNode dataNode) {
    // Every node counts as a holder, so the inner model's setDataItem handles edits on any row.
    return true;
  }

  @Override
  @NotNull
  protected Data getDimensionName() {
    // Always throws; rows and labels come from the inner model instead.
    throw new UnsupportedOperationException("Uses his own tree table model!");
  }

  @Override
  public int getChildCountForOriginalNode(TreeDataNode dataNode) {
    // The lookup always uses the filtered consolidation-area model and gives 0 when the object ID
    // is not found there.
    TreeDataNode originalNode =
        DimensionAccess.getInstance().getConsolidationAreaDataModel().getConsolidatable(dataNode.getObjectID());
    return originalNode != null ? originalNode.getChildCount() : 0;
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
      // Walks the store's local permissions and keeps only the consolidation-area ones. When the
      // store knows parent user groups, only direct grants among these count.
      Iterator<?> it = getPermissionStore().getLocalPermissionsIterator();
      while (it.hasNext()) {
        Permission other = (Permission) it.next();
        boolean isDirectlyGranted = true;
        if ((Object) permissionStore instanceof ParentUserGroupsPermissionStoresOwner) {
          isDirectlyGranted =
              ((ParentUserGroupsPermissionStoresOwner) (Object) permissionStore)
                  .grantsPermissionDirectly(other);
        }
        if (isDirectlyGranted) {
          if ("ConsolidationAreaAccessPermission".equals(other.getPermissionCategory())) {
            // A direct consolidation-area permission on an object above p locks the cell when it
            // lacks children or grants write. A read grant with children included leaves the
            // isEditable answer as it was.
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
    }
    return editable;
  }

  @Override
  void grantPermission(Permission permission, TreeDataNode treeDataNode) {
    // Granting read without children first revokes every stored write permission below its object.
    // They are collected into a set first, so the store does not change while its iterator runs.
    // The requested permission is granted afterwards.
    if (!permission.isChildrenIncluded() && !permission.isWritePermission()) {
      Iterator<?> iterator =
          getPermissionStore()
              .getPermissionIterator("ConsolidationAreaAccessPermission");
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

  private static TreeDataModel getConsolidationAreaModel() {
    // Users who may edit the user and user-group workspace see the unfiltered model, and everyone
    // else sees the filtered one. The check runs on every call.
    if (com.calnolio.permission.SecurityManager.current().canEditUserAndUserGroupsWorkspace()) {
      return DimensionAccess.getInstance().getUnfilteredConsolidationAreaDataModel();
    } else {
      return DimensionAccess.getInstance().getConsolidationAreaDataModel();
    }
  }

  private static Permission createNodePermission(TreeDataNode node, int column, boolean grant) {
    // Only column 2 counts as write, so every other column, including 3 and 4, yields a read
    // permission.
    boolean write = column == 2;
    // node 4601 and the root node (-1) stand for all consolidation areas
    if (node.getObjectID() == 4601L
        || node.getObjectID() == -1L) {
      // The grant flag plays no part in this all-areas permission.
      return SummaPermissions.createAllConsolidationAreaAccessPermission(write);
    }
    // Node permissions always come from the filtered consolidation-area model, even when the table
    // shows the unfiltered one.
    com.calnolio.summa.shared.fi.fi_conso2.datamodel.AbstractFinancialAreaDataModel consolidationAreaDataModel = DimensionAccess.getInstance().getConsolidationAreaDataModel();
    return consolidationAreaDataModel.createPermission(node.getObjectID(), write, grant);
  }

  private class ConsolidationAreaPermissionsTreeTableModel
      extends AbstractPermissionsExplorerTreeTableModel {

    private ConsolidationAreaPermissionsTreeTableModel(
        UIContext uiContext,
        TreeDataModel treeDataModel,
        boolean editable,
        AppFrameViewConfig appFrameViewConfig) {
      super(
          uiContext,
          ConsolidationAreaPermissionsTreeTableHandler.this,
          treeDataModel,
          ConsolidationAreaPermissionsTreeTableHandler.this.getTreeTable(),
          editable,
          appFrameViewConfig);
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
      if (isConsolidationGroup(parent)) {
        // For a hidden-folder group, the visible index is one less than the underlying index. With
        // underlying children [folder, A, B], A has underlying index 1 and is reported at 0.
        return super.getIndexOfChild(parent, child) - 1;
      }
      return super.getIndexOfChild(parent, child);
    }

    @Override
    public int getChildCount(Object parent) {
      if (isConsolidationGroup(parent)) {
        // The same group shows one child fewer: three underlying children give a count of 2.
        return super.getChildCount(parent) - 1;
      }
      return super.getChildCount(parent);
    }

    @Override
    public Object getChild(Object parent, int index) {
      if (isConsolidationGroup(parent)) {
        // Visible index 0 reads underlying index 1, so with [folder, A, B] getChild(0) gives A and
        // getChild(1) gives B. Underlying index 0 is never reached.
        return super.getChild(parent, index + 1);
      }
      return super.getChild(parent, index);
    }

    @Override
    public LNTableCellType getCellType(Object rowItem, int column) {
      // Rows that are not data nodes keep the base cell type; node rows take theirs from
      // TreeCellTypes.
      if (!(rowItem instanceof TreeDataNode)) {
        return super.getCellType(rowItem, column);
      }
      TreeDataNode dataNode = (TreeDataNode) rowItem;
      return TreeCellTypes.getCellType(dataNode);
    }

    @Override
    public Object getColumnLabel(int row, int column) {
      // Row -2 is the header row. Only column 1 gets a label there, and the rest stay empty.
      if (row == -2) {
        if (column == 1) {
          return UIText.DE("Konsolidierungskreis");
        }
        return null;
      }
      return super.getColumnLabel(row, column);
    }

    @Override
    public Object getDataItem(Object rowItem, int column) {
      // The fake root row shows nothing in any column.
      if (rowItem instanceof AbstractPermissionsTreeTableHandler.FakeRootNode) {
        return null;
      }
      TreeDataNode dataNode = (TreeDataNode) rowItem;
      // Column 0 holds the node, columns 1 and 2 the state from the grant and revoke forms, column
      // 3 the read tooltip, and every column from 4 up the write tooltip.
      if (column == 0) {
        return dataNode;
      } else if (column < 3) {
        Permission grantPerm = createNodePermission(dataNode, column, true);
        Permission revokePerm = createNodePermission(dataNode, column, false);
        return ConsolidationAreaPermissionsTreeTableHandler.this.getPermissionState(grantPerm, revokePerm, dataNode);
      } else if (column == 3) {
        return ConsolidationAreaPermissionsTreeTableHandler.this.getReadToolTip(dataNode);
      } else {
        return ConsolidationAreaPermissionsTreeTableHandler.this.getWriteToolTip(dataNode);
      }
    }

    @Override
    public boolean setDataItem(Object rowItem, int column, Object value) {
      TreeDataNode dataNode = (TreeDataNode) rowItem;
      // Edits in column 0 are ignored, and true is reported in every case.
      if (column >= 1) {
        if (ConsolidationAreaPermissionsTreeTableHandler.this.isPermissionHolder(dataNode)) {
          Permission permission = createNodePermission(dataNode, column, true);
          // Assignable nodes take a Boolean: true grants, while false or null revokes.
          if (ConsolidationAreaPermissionsTreeTableHandler.this.isAssignableNode(dataNode)) {
            boolean grant;
            if (value == null) {
              grant = false;
            } else {
              grant = (Boolean) value;
            }
            if (grant) {
              ConsolidationAreaPermissionsTreeTableHandler.this.grantPermission(permission, dataNode);
            } else {
              ConsolidationAreaPermissionsTreeTableHandler.this.revokePermission(permission, dataNode);
            }
          } else {
            // Other nodes take a ChildrenMode. The plain permission and its
            // createIncludeChildren(false) variant are both revoked first. For a mode other than
            // NONE, one variant is then granted, with children included only for INCLUDE_CHILDREN.
            LNMultiCheckBoxConsolidatablePermissionRenderer.ChildrenMode childrenMode =
                (LNMultiCheckBoxConsolidatablePermissionRenderer.ChildrenMode) value;
            if (childrenMode == null
                || childrenMode.equals(LNMultiCheckBoxConsolidatablePermissionRenderer.ChildrenMode.NONE)) {
              ConsolidationAreaPermissionsTreeTableHandler.this.revokePermission(permission, dataNode);
              Permission pChildren = permission.createIncludeChildren(false);
              ConsolidationAreaPermissionsTreeTableHandler.this.revokePermission(pChildren, dataNode);
            } else {
              ConsolidationAreaPermissionsTreeTableHandler.this.revokePermission(permission, dataNode);
              Permission pChildren = permission.createIncludeChildren(false);
              ConsolidationAreaPermissionsTreeTableHandler.this.revokePermission(pChildren, dataNode);
              pChildren = permission.createIncludeChildren(
                  childrenMode.equals(LNMultiCheckBoxConsolidatablePermissionRenderer.ChildrenMode.INCLUDE_CHILDREN));
              ConsolidationAreaPermissionsTreeTableHandler.this.grantPermission(pChildren, dataNode);
            }
          }
        }
      }
      return true;
    }

    // Groups holding a consolidation dimension folder hide their first child.
    private boolean isConsolidationGroup(Object parent) {
      // A null parent is never such a group. Any other parent is cast to TreeDataNode, and both
      // its delegate class and its children are checked.
      return parent != null
          && "com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.PersistentGroup"
          .equals(((TreeDataNode) parent).getDelegateClass())
          && hasConsolidationDimensionFolder((TreeDataNode) parent);
    }

    @SuppressWarnings("unchecked")
    private boolean hasConsolidationDimensionFolder(TreeDataNode parent) {
      // Scans every child and stops at the first one whose delegate class names the consolidation
      // dimension folder. A parent without children gives false.
      for (TreeDataNode child : (List<TreeDataNode>) (List) parent.getChildren()) {
        if ("com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.PersistentConsolidationDimensionFolder"
            .equals(child.getDelegateClass())) {
          return true;
        }
      }
      return false;
    }
  }
}
