/*
 * Builds the context menu of the accounting-year tree: for a selected year it offers rename and
 * delete, both disabled unless editing is allowed and the tree table is usable.
 */
package com.calnolio.sarah.client.period;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.sarah.client.misc.HierarchyElementPopupController;
import com.calnolio.sarah.client.misc.SarahUserActions;
import com.calnolio.sarah.client.tree.TreeDataNodeSelection;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * The popup menu of the accounting years: rename and delete the chosen period models.
 */
public class DeviantYearPopupController extends HierarchyElementPopupController<TreeDataNodeSelection> {

	public DeviantYearPopupController(@NotNull UIContext uiContext, @NotNull DeviantYearViewModel viewModel) {
		super(uiContext, viewModel);
	}

	@Override
	protected TreeDataNodeSelection createUserActionSelection(LNTreeTableContext context) {
		return new TreeDataNodeSelection(context.getSelection());
	}

	@Override
	protected void fillUserActionList(UserActionList userActions, LNTreeTableContext context, TreeDataNodeSelection selection) {
		// The menu stays empty for an empty selection or when the current node is the root folder.
		TreeDataNode node = selection.getCurrentNode();
		if (node == null || isRoot(node)) {
			return;
		}
		boolean editable = isEditAllowed() && context.isUsable();
		UserAction rename = new SarahUserActions.RenameUserAction(getUIContext(), node);
		// Rename acts on the current node only, so it is disabled when several nodes are selected;
		// delete takes every selected node.
		rename.setEnabled(editable && !selection.isMultiNodeSelection());
		userActions.add(rename);
		// Both actions are added even when disabled, so the menu still lists them.
		UserAction delete = new SarahUserActions.DeleteAllUserAction(getUIContext(), Arrays.asList(selection.getSelectedNodes()));
		delete.setEnabled(editable);
		userActions.add(delete);
	}
}
