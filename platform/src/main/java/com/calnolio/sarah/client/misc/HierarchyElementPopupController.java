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

	/**
	 * The action that sorts the children of the current node, kept alphabetical as the node says; "Immer alphabetisch
	 * sortieren" is offered where the node's kind can keep its children so.
	 */
	@NotNull
	protected UserAction createSortChildrenUserAction(@NotNull S selection, boolean alwaysAlphabeticallySortingAvailable, boolean enabled) {
		TreeDataNode node = selection.getCurrentNode();
		UserAction action = new SarahUserActions.SortChildrenUserAction<>(uiContext, node, node != null && node.sortChildren(),
				alwaysAlphabeticallySortingAvailable);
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
	 * The action that adds a task to the nodes; enabled only when asked, the nodes are given and the database may
	 * be changed. It asks for the task project that keeps the tasks and the task's name, and makes one task for
	 * each node, assigned to the current user.
	 */
	@NotNull
	protected UserAction createAddTaskableUserAction(@NotNull java.util.List<?> nodes, boolean enabled) {
		UserAction action = new UserAction(ln.base_data.i18n.UIName.DE("Aufgabe hinzufügen...")) {
			@Override
			protected void execute(java.awt.event.ActionEvent e) {
				java.awt.Window window = uiContext.getXWindow() == null ? null : uiContext.getXWindow().getWindow();
				String title = String.valueOf(getName());
				java.util.List<TreeDataNode> projects = new java.util.ArrayList<>();
				com.calnolio.sarah.shared.datamodel.TreeDataModel workspace = com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess
						.get(com.calnolio.sarah.shared.communication.datamodel.WorkspaceLicenseFilteredDataModelGenerator.class);
				for (java.util.Iterator<TreeDataNode> it = TreeDataNode.createTreeIterator(workspace.getRoot()); it.hasNext();) {
					TreeDataNode node = it.next();
					if ("com.calnolio.sarah.database.model.task.TaskProjectModel".equals(node.getDelegateClass())) {
						projects.add(node);
					}
				}
				if (projects.isEmpty()) {
					javax.swing.JOptionPane.showMessageDialog(window, String.valueOf(ln.base_data.i18n.UIText.DE(
							"Es gibt kein Aufgabenprojekt, das die Aufgabe aufnehmen kann (Administration › Arbeitsbereiche › Neu › Aufgabenprojekt).")),
							title, javax.swing.JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				// Each entry stands for its own project, also where two projects share a name.
				Object[] names = projects.stream().map(node -> new Object() {
					@Override
					public String toString() {
						return String.valueOf(node.getName());
					}
				}).toArray();
				Object project = javax.swing.JOptionPane.showInputDialog(window, String.valueOf(ln.base_data.i18n.UIText.DE("Aufgabenprojekt:")), title,
						javax.swing.JOptionPane.QUESTION_MESSAGE, null, names, names[0]);
				String name = project == null ? null : javax.swing.JOptionPane.showInputDialog(window,
						String.valueOf(ln.base_data.i18n.UIText.DE("Name der Aufgabe:")), title, javax.swing.JOptionPane.QUESTION_MESSAGE);
				if (name == null || name.isBlank()) {
					return;
				}
				long[] oids = nodes.stream().mapToLong(node -> ((TreeDataNode) node).getObjectID()).toArray();
				try {
					com.calnolio.sarah.client.communication.framework.servlet.ServletAccess.get(
							com.calnolio.sarah.shared.communication.servlet.imdb.TaskProjectPanelServlet.class).createTasks(
							projects.get(java.util.Arrays.asList(names).indexOf(project)).getObjectID(), oids,
							ln.base_data.text.Name.safeValueOf(name.trim()));
				} catch (com.calnolio.sarah.shared.communication.framework.ServerAccessException ex) {
					com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil.showErrorMessage(uiContext, ex);
				}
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
