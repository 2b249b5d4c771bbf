package com.calnolio.sarah.client.misc;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.tree.TreeDataNodeSelection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds the popup menu of a tree of hierarchy elements from the selection: subclasses say what
 * the selection allows and which actions the menu holds. Run as a {@link Runnable} it repaints the
 * tree, e.g. after nodes were cut.
 */
public abstract class HierarchyElementPopupController<S extends TreeDataNodeSelection>
		implements AbstractLNTreeTableViewModel.UserInteractionController, Runnable {

	@NotNull
	private final UIContext uiContext;
	@NotNull
	private final AbstractLNTreeTableViewModel treeViewModel;

	protected HierarchyElementPopupController(@NotNull UIContext uiContext, @NotNull AbstractLNTreeTableViewModel treeViewModel) {
		this.uiContext = uiContext;
		this.treeViewModel = treeViewModel;
	}

	@NotNull
	public UIContext getUIContext() {
		return uiContext;
	}

	@NotNull
	public AbstractLNTreeTableViewModel getTreeViewModel() {
		return treeViewModel;
	}

	/** The selection the menu is built for; null for none. */
	@Nullable
	protected abstract S createUserActionSelection(LNTreeTableContext context);

	protected abstract void fillUserActionList(UserActionList userActions, LNTreeTableContext context, S selection);

	@Override
	public UserActionList getUserActionList(LNTreeTableContext context) {
		UserActionList userActions = new UserActionList();
		S selection = createUserActionSelection(context);
		if (selection != null) {
			fillUserActionList(userActions, context, selection);
		}
		return userActions;
	}

	/** Whether the elements may be changed at all; not in a read only database. */
	protected boolean isEditAllowed() {
		return !SarahAccessBridge.getInstance().isReadOnlyDatabase();
	}

	protected boolean isRoot(Object node) {
		return node != null && node == treeViewModel.getRoot();
	}

	/** The action that sorts the children of the current node. */
	@NotNull
	protected UserAction createSortChildrenUserAction(@NotNull S selection, boolean sortAlphabetically, boolean enabled) {
		TreeDataNode node = selection.getCurrentNode();
		UserAction action = new SarahUserActions.SortChildrenUserAction<>(uiContext, node, sortAlphabetically, false);
		action.setEnabled(enabled && node != null);
		return action;
	}

	/** Cuts the selected nodes; the tree is repainted afterwards. */
	@NotNull
	protected UserAction createCutUserAction(@NotNull S selection, boolean enabled) {
		UserAction action = new SarahUserActions.CutAllUserAction(uiContext, this, java.util.Arrays.asList(selection.getSelectedNodes()));
		action.setEnabled(enabled && selection.isCutActionEnabled());
		return action;
	}

	@NotNull
	protected UserAction createCopyUserAction(@NotNull S selection) {
		UserAction action = new SarahUserActions.CopyAllUserAction(uiContext, java.util.Arrays.asList(selection.getSelectedNodes()));
		action.setEnabled(selection.isCopyActionEnabled());
		return action;
	}

	@NotNull
	protected UserAction createCopyAsHyperlinkAction(@NotNull S selection) {
		UserAction action = new SarahUserActions.CopyAllAsHyperLinkUserAction(uiContext, java.util.Arrays.asList(selection.getSelectedNodes()));
		action.setEnabled(selection.isCopyAsHyperlinkActionEnabled());
		return action;
	}

	/** Deletes the selected nodes; enabled only when asked and the selection may be deleted. */
	@NotNull
	protected UserAction createDeleteUserAction(@NotNull S selection, boolean enabled,
			@org.jetbrains.annotations.Nullable com.calnolio.lisa.widgets.treetable.LNTreeTableContext context) {
		UserAction action = new com.calnolio.sarah.client.tree.DeleteNodeUserAction(uiContext, java.util.Arrays.asList(selection.getSelectedNodes()));
		action.setEnabled(enabled && selection.isDeleteActionEnabled());
		return action;
	}

	/**
	 * The action that adds a task to the nodes; enabled only when asked, the nodes are given and
	 * the database may be changed. No task service is connected to the client yet, so running it
	 * tells the user so.
	 */
	@NotNull
	protected UserAction createAddTaskableUserAction(@NotNull java.util.List<?> nodes, boolean enabled) {
		UserAction action = new UserAction(ln.base_data.i18n.UIName.DE("Aufgabe hinzufügen...")) {
			@Override
			protected void execute(java.awt.event.ActionEvent e) {
				javax.swing.JOptionPane.showMessageDialog(uiContext.getXWindow() == null ? null : uiContext.getXWindow().getWindow(),
						String.valueOf(ln.base_data.i18n.UIText.DE("Aufgaben können für diese Elemente nicht angelegt werden.")),
						String.valueOf(getName()), javax.swing.JOptionPane.INFORMATION_MESSAGE);
			}
		};
		action.setEnabled(enabled && !nodes.isEmpty() && isEditAllowed());
		return action;
	}

	@Override
	public void run() {
		treeViewModel.fireTreeTableDataChanged();
	}
}
