/*
 * Drives the context menu of the import warehouse tree. It wraps each tree selection in
 * ImportWarehouseTreeSelection, whose overrides decide per node what may be copied, cut, renamed,
 * deleted, created in or pasted into. "New" entries are offered per folder type, but only when the
 * user holds the EDIT permission and no PersistentApp is selected. Deleting an execution
 * configuration uses ExecutionConfigurationDeleteAction in place of the inherited delete action.
 * New elements in the root configuration folder are created as ETL process node folders.
 */
package com.calnolio.summa.client.sections.importwarehouse.controllers;

import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.sarah.client.misc.HierarchyFolderElementPopupController;
import com.calnolio.sarah.client.tree.TreeDataNodeSelection;
import com.calnolio.summa.client.sections.importwarehouse.ImportWarehouseUserActions;
import com.calnolio.summa.shared.SummaPermissions;

public class ImportWarehousePopupController extends HierarchyFolderElementPopupController {

	public ImportWarehousePopupController(UIContext uiContext,
			AbstractLNTreeTableViewModel treeTableViewModel) {
		super(uiContext, treeTableViewModel);
	}

	/**
	 * Without edit permission the list is left unchanged. Each matching folder type adds exactly
	 * one creation action, and other folder types add none. The root configuration folder and
	 * ETLProcessNodeFolder both offer CreateNewETLProcess.
	 */
	protected void addUserActionsToFolderNewList(UserActionList newList,
			FolderTreeDataNode nodeToAdd, TreeDataNodeSelection treeDataNodeSelection) {
		if (this.isElementEditingPermitted(treeDataNodeSelection)) {
			if (nodeToAdd.getDelegateClass().equals(
					"com.calnolio.summa.server.model.susaimport.ETLProcessRootConfigurationFolder")
					|| nodeToAdd.getDelegateClass().equals(
							"com.calnolio.summa.database.model.importwarehouse.ETLProcessNodeFolder"))
				newList.add(new ImportWarehouseUserActions.CreateNewETLProcess(getUIContext(),
						nodeToAdd));
			else if (nodeToAdd.getDelegateClass().equals(
					"com.calnolio.summa.database.model.importwarehouse.DataTransformationFolder"))
				newList.add(new ImportWarehouseUserActions.CreateNewDataTransformation(
						getUIContext(), nodeToAdd));
			else if (nodeToAdd
					.getDelegateClass()
					.equals("com.calnolio.summa.database.model.importwarehouse.ExecutionConfigurationFolder"))
				newList.add(new ImportWarehouseUserActions.CreateExecutionConfiguration(
						getUIContext(), nodeToAdd));
		}
	}

	@Override
	protected TreeDataNodeSelection getTreeDataNodeSelection(LNTreeTableContext context) {
		// A fresh wrapper is built for each call, so the rules below apply to the current
		// selection.
		return new ImportWarehouseTreeSelection(context.getSelection());
	}

	private static final class ImportWarehouseTreeSelection extends TreeDataNodeSelection {
		private ImportWarehouseTreeSelection(LNTreeTableSelection selection) {
			super(selection);
		}

		/**
		 * Root nodes cannot be copied, renamed or deleted. Cutting and copying as a hyperlink are
		 * allowed for every node, roots included.
		 */
		protected boolean isCopyable(TreeDataNode node) {
			return !isRootNode(node);
		}

		/**
		 * "New" is offered on root nodes and on the three folder types that
		 * addUserActionsToFolderNewList handles.
		 */
		protected boolean isNewActionable(TreeDataNode node) {
			return isRootNode(node) || isCreatableFolder(node);
		}

		protected boolean isCopyableAsHyperlink(TreeDataNode node) {
			return true;
		}

		protected boolean isRenamable(TreeDataNode node) {
			return !isRootNode(node);
		}

		protected boolean isDeletable(TreeDataNode node) {
			return !isRootNode(node);
		}

		protected boolean isCuttable(TreeDataNode node) {
			return true;
		}

		/**
		 * copyOrCutMode is ignored, so copy and cut follow the same rule. For example, an
		 * AppETLProcessNode may go into an ETLProcessNodeFolder or the root configuration folder.
		 * A DataTransformation dropped on an ExecutionConfigurationFolder is refused.
		 */
		protected boolean isPastable(TreeDataNode currentNode, TreeDataNode objectToPasteNode,
				byte copyOrCutMode) {
			// each kind of element may only be pasted into its matching folder type
			if (isRootNode(objectToPasteNode))
				return false;
			else if (isDOMOrAppETLProcessNode(objectToPasteNode)
					|| isETLProcessNodeFolder(objectToPasteNode))
				return isETLProcessNodeFolder(currentNode)
						|| isETLProcessRootConfigurationFolder(currentNode);
			else if (isDataTransformation(objectToPasteNode)
					|| isDataTransformationFolder(objectToPasteNode))
				return isDataTransformationFolder(currentNode);
			else if (isExecutionConfiguration((IdentifiableView) objectToPasteNode)
					|| isExecutionConfigurationFolder(objectToPasteNode))
				return isExecutionConfigurationFolder(currentNode);

			// Any other type, such as a PersistentApp, can never be pasted anywhere.
			return false;
		}

		private boolean isDOMOrAppETLProcessNode(TreeDataNode node) {
			return node.getDelegateClass().equals(
					"com.calnolio.summa.database.etl.fsa.DOMETLProcessNode")
					|| node.getDelegateClass().equals(
							"com.calnolio.summa.database.etl.fsa.AppETLProcessNode");
		}

		private boolean isDataTransformation(TreeDataNode node) {
			return node.getDelegateClass().equals(
					"com.calnolio.summa.database.model.importwarehouse.DataTransformation");
		}

		/**
		 * A node with no parent also counts as root, so both the tree's top node and its direct
		 * children are treated as roots.
		 */
		private boolean isRootNode(TreeDataNode node) {
			TreeDataNode parent = node.getParent();
			if (parent == null)
				return true;
			else
				// -77 is the object id of the tree's root node
				return parent.getObjectID() == -77L;
		}

		private boolean isCreatableFolder(TreeDataNode node) {
			return isETLProcessNodeFolder(node) || isExecutionConfigurationFolder(node)
					|| isDataTransformationFolder(node);
		}

		private boolean isDataTransformationFolder(TreeDataNode node) {
			return node.getDelegateClass().equals(
					"com.calnolio.summa.database.model.importwarehouse.DataTransformationFolder");
		}

		private boolean isExecutionConfigurationFolder(TreeDataNode node) {
			return node.getDelegateClass().equals(
					"com.calnolio.summa.database.model.importwarehouse.ExecutionConfigurationFolder");
		}

		private boolean isETLProcessNodeFolder(TreeDataNode node) {
			return node.getDelegateClass().equals(
					"com.calnolio.summa.database.model.importwarehouse.ETLProcessNodeFolder");
		}

		private boolean isETLProcessRootConfigurationFolder(TreeDataNode node) {
			return node.getDelegateClass().equals(
					"com.calnolio.summa.server.model.susaimport.ETLProcessRootConfigurationFolder");
		}

	}

	/**
	 * The global permission is checked first. After that, a single PersistentApp anywhere in the
	 * selection blocks editing. An empty selection is allowed when the user holds the permission.
	 */
	protected boolean isElementEditingPermitted(TreeDataNodeSelection treeDataNodeSelection) {
		if (!com.calnolio.permission.SecurityManager.current().hasPermission(
				SummaPermissions.ImportFWHPermissions.EDIT))
			return false;

		TreeDataNode[] adaptedNodes = treeDataNodeSelection.getSelectedNodes();
		for (TreeDataNode node : adaptedNodes)
			if (isPersistentApp(node))
				return false;

		return true;
	}

	@Override
	protected UserAction getDeleteUserActionForElement(TreeDataNodeSelection selection,
			LNTreeTableContext treeTableContext) {
		// Only the current node decides which action is used, but the action receives the whole
		// selection. Non-configuration entries are then skipped by its getAppList.
		IdentifiableView selectedElement = (IdentifiableView) selection.getCurrentNode();
		if (isExecutionConfiguration(selectedElement)) {
			UserAction deleteAction = new ExecutionConfigurationDeleteAction(treeTableContext,
					selection);
			// The replacement action takes its enabled state from the selection, so root nodes
			// stay non-deletable here too.
			deleteAction.setEnabled(selection.isDeleteActionEnabled());
			return deleteAction;
		}

		return super.getDeleteUserActionForElement(selection, treeTableContext);
	}

	/**
	 * New elements created in the ETL process root configuration folder are
	 * instantiated as ETL process node folders.
	 */
	@Override
	protected String getInstantiationClassName(FolderTreeDataNode folderNode) {
		if (folderNode.getDelegateClass().equals(
				"com.calnolio.summa.server.model.susaimport.ETLProcessRootConfigurationFolder"))
			return "com.calnolio.summa.database.model.importwarehouse.ETLProcessNodeFolder";
		// Every other folder keeps the class name the superclass chooses.
		return super.getInstantiationClassName(folderNode);
	}

	/**
	 * This check is null-safe, whereas the TreeDataNode checks above call getDelegateClass on the
	 * node directly.
	 */
	private static boolean isExecutionConfiguration(IdentifiableView view) {
		return view != null
				&& view.getDelegateClass().equals(
						"com.calnolio.summa.database.model.importwarehouse.ExecutionConfiguration");
	}

	private boolean isPersistentApp(TreeDataNode selectedElement) {
		return selectedElement.getDelegateClass().equals("com.calnolio.sarah.database.apps.PersistentApp");
	}
}
