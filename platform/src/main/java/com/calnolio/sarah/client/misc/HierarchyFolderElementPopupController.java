/*
 * Builds the popup menu for the current node of the selection the subclass gives. A single
 * selected folder first gets a "Neu" submenu and any further folder actions, each followed by a
 * separator. Then come the node's own actions and cut, copy, link copy, paste, delete, rename and
 * sort. Actions that change elements are enabled only when isElementEditingPermitted holds and the
 * selection allows each one.
 */
package com.calnolio.sarah.client.misc;

import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.sarah.client.tree.TreeDataNodeSelection;

import java.util.Arrays;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The popup menu of a tree of folders and elements: "New" in folders, then cut, copy, paste,
 * delete, rename and sort, each enabled as the selection allows.
 */
public abstract class HierarchyFolderElementPopupController<S extends TreeDataNodeSelection> extends HierarchyElementPopupController<S> {

	protected HierarchyFolderElementPopupController(@NotNull UIContext uiContext, @NotNull AbstractLNTreeTableViewModel treeViewModel) {
		super(uiContext, treeViewModel);
	}

	protected abstract S getTreeDataNodeSelection(LNTreeTableContext context);

	@Nullable
	@Override
	protected S createUserActionSelection(LNTreeTableContext context) {
		// A null selection leaves the menu empty, because getUserActionList then skips filling it.
		return getTreeDataNodeSelection(context);
	}

	/** Whether the selected elements may be changed. */
	protected boolean isElementEditingPermitted(S selection) {
		// By default editing is allowed unless the database is read only; subclasses may narrow
		// this per selection.
		return isEditAllowed();
	}

	/** Adds the actions creating new elements in the folder. */
	protected void addUserActionsToFolderNewList(UserActionList newActions, FolderTreeDataNode folder, S selection) {
	}

	/** Adds further actions on a folder (e.g. imports into it), shown after the new actions. */
	protected void addAdditionalActions(UserActionList userActions, FolderTreeDataNode folder, S selection) {
	}

	/** Adds actions of the node's own kind, shown before the editing actions. */
	protected void addUserActionsToElementList(UserActionList userActions, TreeDataNode node, S selection) {
	}

	/** The server class of new elements in the folder; by default that of the folder's own kind. */
	protected String getInstantiationClassName(FolderTreeDataNode folder) {
		return folder.getDelegateClass();
	}

	@NotNull
	protected UserAction getDeleteUserActionForElement(@NotNull S selection, LNTreeTableContext context) {
		// Delete needs both the selection's consent and the edit permission. Subclasses can
		// override this to build the action from the context.
		UserAction delete = new SarahUserActions.DeleteAllUserAction(getUIContext(), Arrays.asList(selection.getSelectedNodes()));
		delete.setEnabled(selection.isDeleteActionEnabled() && isElementEditingPermitted(selection));
		return delete;
	}

	@Override
	protected void fillUserActionList(UserActionList userActions, LNTreeTableContext context, S selection) {
		TreeDataNode node = selection.getCurrentNode();
		// Without a current node the menu stays empty, even when nodes are selected.
		if (node != null) {
			fillUserActionListForNode(userActions, context, selection, node);
		}
	}

	protected void fillUserActionListForNode(UserActionList userActions, LNTreeTableContext context, S selection, TreeDataNode node) {
		boolean editable = isElementEditingPermitted(selection);
		// The "Neu" submenu appears only for one selected folder; a multiple selection omits it.
		if (node instanceof FolderTreeDataNode && !selection.isMultiNodeSelection()) {
			UserActionList newActions = new UserActionList(UIText.DE("Neu"), LNKeyStroke.NEW);
			addUserActionsToFolderNewList(newActions, (FolderTreeDataNode) node, selection);
			// An empty submenu is left out along with its separator. Otherwise each new action
			// stays enabled only if it already was and the selection allows new actions: an
			// enabled action under isNewActionEnabled false ends up disabled.
			if (!newActions.isEmpty()) {
				newActions.applyToActions(action -> true, action -> action.setEnabled(action.isEnabled() && selection.isNewActionEnabled()));
				userActions.addChildren(newActions);
				userActions.addSeparator();
			}
		}
		// Further folder actions follow the same single-folder rule but are added flat, not as a
		// submenu.
		if (node instanceof FolderTreeDataNode && !selection.isMultiNodeSelection()) {
			UserActionList additional = new UserActionList();
			addAdditionalActions(additional, (FolderTreeDataNode) node, selection);
			if (!additional.isEmpty()) {
				userActions.addAll(additional);
				userActions.addSeparator();
			}
		}
		addUserActionsToElementList(userActions, node, selection);

		// The controller is handed over as the Runnable that repaints the tree once the nodes are
		// cut.
		UserAction cut = new SarahUserActions.CutAllUserAction(getUIContext(), this, Arrays.asList(selection.getSelectedNodes()));
		cut.setEnabled(editable && selection.isCutActionEnabled());
		userActions.add(cut);
		// Copy and link copy depend only on the selection, so with the default permission they
		// stay usable in a read only database.
		UserAction copy = new SarahUserActions.CopyAllUserAction(getUIContext(), Arrays.asList(selection.getSelectedNodes()));
		copy.setEnabled(selection.isCopyActionEnabled());
		userActions.add(copy);
		UserAction copyLink = new SarahUserActions.CopyAllAsHyperLinkUserAction(getUIContext(), Arrays.asList(selection.getSelectedNodes()));
		copyLink.setEnabled(selection.isCopyAsHyperlinkActionEnabled());
		userActions.add(copyLink);
		// Paste inserts at the current node, also when several nodes are selected.
		UserAction paste = new SarahUserActions.PasteAllUserAction(getUIContext(), node);
		paste.setEnabled(editable && selection.isPasteActionEnabled());
		userActions.add(paste);
		userActions.addSeparator();
		userActions.add(getDeleteUserActionForElement(selection, context));
		UserAction rename = new SarahUserActions.RenameUserAction(getUIContext(), node);
		rename.setEnabled(editable && selection.isRenameActionEnabled());
		userActions.add(rename);
		// False means "Immer alphabetisch sortieren" is not offered here. The current node is
		// never null at this point, so enabling rests on editing and the selection.
		userActions.add(createSortChildrenUserAction(selection, false, editable && selection.isSortActionEnabled()));
	}
}
