/*
 * Permission tree table for the accounting hierarchy. It shows a listener-less tree that copies
 * only folders and financial position model nodes from a workspace model. That model is chosen by
 * whether the current user may edit the users and user groups workspace. Column 2 maps to a
 * booking permission only for general and sub ledger positions, and the other columns map to tree
 * or section access permissions. Granting a booking permission also grants access, and revoking
 * either removes both. Each grant or revoke refreshes the table and then notifies listeners.
 */
package com.calnolio.summa.client.sections.user.permissions;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableExpansionController;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceAccessFilteredDataModelGenerator;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceLicenseFilteredDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.sarah.shared.misc.TreeSectionClass;
import com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.positionelement.PositionModelType;
import com.calnolio.summa.shared.treedatanodes.FinancialPositionModelTreeDataNode;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.permission.Permission;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public class AccountingHierarchyPermissionTreeTableHandler extends CategoryPermissionsTreeTableHandler {

	AccountingHierarchyPermissionTreeTableHandler(UIContext uiContext, PermissionsTabModel permissionsTabModel, AppFrameViewConfig appFrameViewConfig, boolean permissionShown, boolean areInheritedVisible,
			boolean grantable, boolean showReadPermissions) {
		// The hierarchy snapshot is built by a static call before the super constructor runs,
		// because no instance state exists yet.
		super(uiContext, permissionsTabModel, appFrameViewConfig, false, permissionShown, areInheritedVisible, grantable, showReadPermissions, createHierarchyRootModel(), CategoryType.ACCOUNTING_HIERARCHY);
	}

	@Override
	public void activate() {
		// Registers on the workspace model rather than on the snapshot, which has no listener.
		// currentSourceModel is evaluated anew on each call, so add and remove use the model
		// chosen by the user's edit right at that moment.
		DataModelAccess.addDataModelListener(currentSourceModel(), this);
		super.activate();
	}

	@Override
	public void deactivate() {
		DataModelAccess.removeDataModelListener(currentSourceModel(), this);
		super.deactivate();
	}

	@Override
	protected void rebuildTreeTableModel(boolean addListener) {
		super.rebuildTreeTableModel(addListener);

	    // addListener is true when called from the constructor and from dataModelChanged. In those
	    // cases the root is hidden and the first three levels are expanded; dataModelChanged then
	    // reapplies any paths that were previously expanded.
	    if (addListener) {
	    	getTreeTable().setRootVisible(false);
	        getTreeTable().expandPathes(new LNTreeTableExpansionController.ShowLevels(3));
	    }
	}

	@Override
	protected boolean isPermissionHolder(TreeDataNode userObject) {
		// The casts through Object let instanceof and the cast compile between these types;
		// holders are workspace elements whose section class is a TreeSectionClass.
		return (Object) userObject instanceof WorkspaceElementTreeDataNode && ((WorkspaceElementTreeDataNode) (Object) userObject).getSectionClass() instanceof TreeSectionClass;
	}

	@Override
	protected Permission getPermission(TreeDataNode treeDataNode, int columnNumber) {

		// Done for every column, so this method expects only permission-holder nodes.
		TreeSectionClass currentTree = (TreeSectionClass) ((WorkspaceElementTreeDataNode) (Object) treeDataNode).getSectionClass();

		// Column 2 is the booking column; for a node that is not a ledger position it yields null.
		if (columnNumber == 2) {
			if (isLedgerPosition(treeDataNode.getObjectID())) {
				return SummaPermissions.HierarchyPermissions.createSectionBookingPermission(treeDataNode.getObjectID());
			} else {
				return null;
			}
		} else if (Util.equals(treeDataNode.getDelegateClass(), "com.calnolio.sarah.database.model.tree.Tree")) {
			return SarahPermissions.TreePermissions.create(currentTree.getTreeOID(), false);
		} else {
			return SummaPermissions.HierarchyPermissions.createSectionAccessPermission(treeDataNode.getObjectID());
		}
	}

	@Override
	void grantPermission(Permission permission, TreeDataNode userObject) {

		getPermissionStore().addPermission(permission);
		// Booking implies access. Example: granting booking for object 42 also adds section access
		// for 42.
		if (permission.isObjectIDPermission() && permission.equals(SummaPermissions.HierarchyPermissions.createSectionBookingPermission(permission.getObjectID()))) {
			getPermissionStore().addPermission(SummaPermissions.HierarchyPermissions.createSectionAccessPermission(permission.getObjectID()));
		}

		// The table is refreshed before the store-change notification and listener events fire.
		refreshTreeTableModel();

		notifyPermissionStoreChanged();
		fireTotalResetListeners();
		fireRefreshListeners();
	}

	@Override
	void revokePermission(Permission permission, TreeDataNode userObject) {

		getPermissionStore().removePermission(permission);

		// Access and booking are removed together. Example: revoking access for 42 also removes
		// booking for 42, and revoking booking for 42 also removes access.
		if (permission.isObjectIDPermission()) {
			if (permission.equals(SummaPermissions.HierarchyPermissions.createSectionAccessPermission(permission.getObjectID()))) {
				getPermissionStore().removePermission(SummaPermissions.HierarchyPermissions.createSectionBookingPermission(permission.getObjectID()));
			} else if (permission.equals(SummaPermissions.HierarchyPermissions.createSectionBookingPermission(permission.getObjectID()))) {
				getPermissionStore().removePermission(SummaPermissions.HierarchyPermissions.createSectionAccessPermission(permission.getObjectID()));
			}
		}

		refreshTreeTableModel();

		notifyPermissionStoreChanged();
		fireTotalResetListeners();
		fireRefreshListeners();
	}

	@Override
	protected @NotNull Data getDimensionName() {
		return CategoryType.ACCOUNTING_HIERARCHY.getNodeName();
	}

	/**
	 * Only the root's stripped form and its ledger or folder descendants are copied, and the
	 * result has no listener.
	 */
	private static TreeDataModel createHierarchyRootModel() {
        TreeDataNode rootTDN = currentSourceModel().getRoot().stripToTreeDataNode();
        copyLedgerSubtree(currentSourceModel().getRoot(), rootTDN);
        return new TreeDataModel.WithoutListener(rootTDN);
    }

	private static TreeDataModel currentSourceModel() {

		return com.calnolio.permission.SecurityManager.current().canEditUserAndUserGroupsWorkspace() ?
				(TreeDataModel) DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class) : (TreeDataModel) DataModelAccess.get(WorkspaceAccessFilteredDataModelGenerator.class);
	}

	/**
	 * Returns false when no financial position model node is found for the ID; only General_Ledger
	 * and Sub_Ledger types count.
	 */
	private static boolean isLedgerPosition(long objectId) {
		FinancialPositionModelTreeDataNode financialModel = StatisticsUtil.getFinancialPositionModelNode(objectId);
		boolean ledgerPosition = false;

		if (financialModel != null) {

			PositionModelType type = financialModel.getConfigContainer().getPositionModelType();
			switch (type) {
			case General_Ledger:
			case Sub_Ledger:
				ledgerPosition = true;
				break;
			default:
				break;
			}
		}
		return ledgerPosition;
	}

	private static void copyLedgerSubtree(TreeDataNode sourceNode, TreeDataNode newNode) {
		// A child that is neither a ledger nor a folder is skipped along with its whole subtree,
		// even if ledger nodes lie beneath it.
		for (TreeDataNode child : (List<TreeDataNode>) (List) sourceNode.getChildren()) {
            if (isLedgerOrFolder(child)) {
                TreeDataNode childCopy = child.stripToTreeDataNode();
                newNode.addChild(childCopy);
                copyLedgerSubtree(child, childCopy);
            }
        }
	}

	private static boolean isLedgerOrFolder(TreeDataNode child) {
		return (Object) child instanceof FinancialPositionModelTreeDataNode
				|| "com.calnolio.sarah.database.model.workspace.DefaultWorkspaceFolder".equals(child.getDelegateClass());
	}
}
