/*
 * Builds the attribute tree's popup menu from the table selection. createUserActionSelection wraps
 * the context's selection, and fillUserActionList keeps only its attribute nodes and offers rename
 * and delete for them. Both actions share one enabled rule: editing must be allowed and the table
 * context usable.
 */
package com.calnolio.sarah.client.sections.attribute;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.sarah.client.misc.HierarchyElementPopupController;
import com.calnolio.sarah.client.misc.SarahUserActions;
import com.calnolio.sarah.client.tree.TreeDataNodeSelection;
import com.calnolio.identifiable.shared.datamodel.AttributeNode;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The popup menu of the attribute tree: rename the chosen attribute and delete the chosen
 * attributes; folders and the root offer nothing.
 */
public class AttributePopupController extends HierarchyElementPopupController<TreeDataNodeSelection> {

	public AttributePopupController(@NotNull AbstractLNTreeTableViewModel viewModel, @NotNull UIContext uiContext) {
		super(uiContext, viewModel);
	}

	@Override
	protected TreeDataNodeSelection createUserActionSelection(LNTreeTableContext context) {
		return new TreeDataNodeSelection(context.getSelection());
	}

	@Override
	protected void fillUserActionList(UserActionList userActions, LNTreeTableContext context, TreeDataNodeSelection selection) {
		// Folders and other non-attribute nodes are dropped, so a mixed selection acts on its
		// attributes only.
		List<TreeDataNode> attributes = new ArrayList<>();
		for (TreeDataNode node : selection.getSelectedNodes()) {
			if (node instanceof AttributeNode) {
				attributes.add(node);
			}
		}
		// Returning here also guards attributes.get(0) below, which would fail on an empty list.
		if (attributes.isEmpty()) {
			return;
		}
		boolean editable = isEditAllowed() && context.isUsable();
		UserAction rename = new SarahUserActions.RenameUserAction(getUIContext(), attributes.get(0));
		// Rename is built on the first attribute but is enabled only for exactly one; e.g. two
		// attributes and a folder give a disabled rename, while delete still covers both
		// attributes.
		rename.setEnabled(editable && attributes.size() == 1);
		userActions.add(rename);
		UserAction delete = new SarahUserActions.DeleteAllUserAction(getUIContext(), attributes);
		delete.setEnabled(editable);
		userActions.add(delete);
	}
}
