package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.base.popupcontroller;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.SchedulableServletRequestAbortController;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.HierarchyElementPopupController;
import com.calnolio.sarah.client.misc.SarahUserActions;
import com.calnolio.sarah.client.tree.IdentifiableViewArrayClipboardContent;
import com.calnolio.sarah.client.tree.TreeDataNodeSelection;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.fi.fi_conso2.useractions.base.ChildParentSupportSortChildrenUserAction;
import com.calnolio.summa.shared.communication.servlet.imdb.ConsolidatableElementServlet;
import com.calnolio.summa.shared.delayedexecution.PasteOrganizationElementsParameter;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.permission.Permission;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Controller for popups on consolidation area nodes.
 */
public abstract class AbstractConsolidatableElementMetaDataPopupController<T1 extends ConsolidatableElementMetaData, T2 extends TreeDataNode & ConsolidatableElementMetaData.ConsolidatableElementMetaDataTreeElement<T2>> extends HierarchyElementPopupController<TreeDataNodeSelection> {

	/**
	 * Initializes the controller.
	 *
	 * @param context   The UI context.
	 * @param treeModel The current tree table model.
	 */
	public AbstractConsolidatableElementMetaDataPopupController(UIContext context, AbstractLNTreeTableViewModel treeModel) {
		// Each popup type from getPopupTypeList is matched against nodes, and that type decides
		// which actions the menu offers.
		super(context, treeModel);
	}

	@Override
	protected final void fillUserActionList(UserActionList list, LNTreeTableContext context, TreeDataNodeSelection selection) {
		UserActionList newList = new UserActionList(UIText.DE("Neu"), LNKeyStroke.NEW);

		TreeDataNode node = selection.getCurrentNode();
		AbstractConsolidationAreaElementMetaDataPopupType<T1, T2> currentType = findTypeForNode((T2) node);

		if (currentType != null) {
			// A non-null additional action goes in first, so it heads the "New" submenu and alone
			// is enough to make the submenu non-empty.
			AbstractUserAction additionalNewUserAction = currentType.getAdditionalNewUserAction((T2) node, getUIContext());
			if (additionalNewUserAction != null) {
				newList.add(additionalNewUserAction);
			}
			addNewUserActions(newList, currentType.getNewUserActionPopupTypes((T2) node), (T2) node);
			// The submenu and its separator are added only if at least one entry exists and the
			// type allows "New" on this node. Otherwise nothing is added and no empty submenu is
			// shown.
			if (!newList.isEmpty() && currentType.isNewActionable((T2) node)) {
				list.addChildren(newList);
				list.addSeparator();
			}
		}

		// This runs even when no type matches the node, so the tree actions always appear.
		addTreeUserActions(list, selection, context, currentType);
	}

	private class ConsolidatableSelection extends TreeDataNodeSelection {

		ConsolidatableSelection(LNTreeTableSelection selection) {
			super(selection);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected boolean isNewActionable(TreeDataNode node) {
			AbstractConsolidationAreaElementMetaDataPopupType<T1, T2> currentType = findTypeForNode((T2) node);

			return currentType != null && currentType.isNewActionable((T2) node);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected boolean isCopyable(TreeDataNode node) {
			AbstractConsolidationAreaElementMetaDataPopupType<T1, T2> currentType = findTypeForNode((T2) node);

			// With no matching type, copying stays allowed. Rename, delete, cut, "New" and sort
			// are refused in that case.
			return currentType == null || currentType.isCopyable((T2) node);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected boolean isCopyableAsHyperlink(TreeDataNode node) {
			AbstractConsolidationAreaElementMetaDataPopupType<T1, T2> currentType = findTypeForNode((T2) node);

			// Same as isCopyable: with no matching type, copying as a hyperlink stays allowed.
			return currentType == null || currentType.isCopyableAsHyperlink((T2) node);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected boolean isRenamable(TreeDataNode node) {
			AbstractConsolidationAreaElementMetaDataPopupType<T1, T2> currentType = findTypeForNode((T2) node);

			return currentType != null && currentType.isRenameable((T2) node);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected boolean isDeletable(TreeDataNode node) {
			AbstractConsolidationAreaElementMetaDataPopupType<T1, T2> currentType = findTypeForNode((T2) node);
			return currentType != null && currentType.isDeletable((T2) node);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected boolean isCuttable(TreeDataNode node) {
			AbstractConsolidationAreaElementMetaDataPopupType<T1, T2> currentType = findTypeForNode((T2) node);
			return currentType != null && currentType.isCuttable((T2) node);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean isSortActionEnabled() {
			AbstractConsolidationAreaElementMetaDataPopupType<T1, T2> currentType = findTypeForNode((T2) getCurrentNode());
			// The null check comes first so that the type is never dereferenced; the base check
			// and the per-type check must both agree.
			return currentType != null && super.isSortActionEnabled() && currentType.isSortActionEnabled((T2) getCurrentNode());
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected boolean isPastable(TreeDataNode parent, TreeDataNode child, byte action) {
			// The child must belong to this workspace before any type is asked.
			if (!isValidWorkspaceTreeDataNode(child)) {
				return false;
			}
			AbstractConsolidationAreaElementMetaDataPopupType<T1, T2> currentType = findTypeForNode((T2) parent);

			if (currentType != null) {
				// Action 1 routes to the copy check and 2 to the cut check. Any other value, or a
				// parent with no matching type, cannot be pasted.
				switch (action) {
					case 1:
						return currentType.isCopiedChildValidToPaste((T2) child, (T2) parent);
					case 2:
						return currentType.isCutChildValidToPaste((T2) child, (T2) parent);
					default:
				}
			}
			return false;
		}
	}

	@Override
	protected UserAction createSortChildrenUserAction(TreeDataNodeSelection selection, boolean sortFlag, boolean enabled) {
		UserAction action = new ChildParentSupportSortChildrenUserAction<>(getUIContext(), selection.getCurrentNode(),
				selection.getCurrentNode().sortChildren(), sortFlag);
		// The enabled flag passed in and the selection's own sort check must both hold.
		action.setEnabled(enabled && selection.isSortActionEnabled());
		return action;
	}

	/**
	 * Checks whether the given node may be pasted into this controller's workspace.
	 *
	 * @param node The node to check.
	 * @return <code>true</code> if the node is valid for this workspace.
	 */
	protected abstract boolean isValidWorkspaceTreeDataNode(TreeDataNode node);

	/**
	 * Get the selection for the user actions.
	 *
	 * @param context The context.
	 * @return The selection for the user actions.
	 */
	@Nullable
	@Override
	protected final TreeDataNodeSelection createUserActionSelection(LNTreeTableContext context) {
		// Every selection is wrapped so that the per-node checks go to the matching popup type.
		return new ConsolidatableSelection(context.getSelection());
	}

	/**
	 * Gets the list of supported organization element meta-data.
	 *
	 * @return The list of supported organization element meta data.
	 */
	protected abstract List<AbstractConsolidationAreaElementMetaDataPopupType<T1, T2>> getPopupTypeList();

	/**
	 * Creates the "Paste" user action.
	 *
	 * @param currentWorkspaceNode The current node.
	 * @param enabled              <code>true</code> if the action should be enabled.
	 * @return The "Paste" user action.
	 */
	protected final UserAction createPasteUserAction(TreeDataNode currentWorkspaceNode, boolean enabled) {
		UserAction action = new SarahUserActions.PasteAllUserAction(getUIContext(), currentWorkspaceNode) {
			@Override
			protected void doExecute(ActionEvent actionEvent) {
				IdentifiableViewArrayClipboardContent content = IdentifiableViewArrayClipboardContent.fromClipboard();
				// Nothing happens when the clipboard holds no identifiable views.
				if (content == null) {
					return;
				}
				// The IDs are collected before the server call, so the request sends the clipboard
				// state as it was when the action ran.
				List objectIdList = Arrays
						.stream(content.getArray())
						.map(IdentifiableView::getObjectID)
						.collect(Collectors.toList());
				try {
					try {
						// Exactly one element gets the singular text; any other count gets the
						// plural.
						UIText progressText =
								UIText.iif(content.getArray().length == 1).thenDE("Element wird eingefügt...")
										.otherwise("Elemente werden eingefügt...").build();

						SchedulableServletRequestAbortController controller = new SchedulableServletRequestAbortController(getUIContext());
						ServerAccessRunnable runnable =
								() -> ServletAccess.get(ConsolidatableElementServlet.class, controller)
										.createCopyOfElement(new PasteOrganizationElementsParameter
												(getCurrentNode().getObjectID(), objectIdList, content.isCopy()));

						try {
							ServerAccessUIUtil.executeAbortableServerAccessDisplayingPleaseWaitDialog(getUIContext(),
									progressText, runnable, controller);
							// Only a move that the server completed reaches this point. A copy
							// leaves the clipboard untouched, and a failed access skips it.
							if (!content.isCopy()) {
								content.stringToClipboard();
							}
						} catch (ServerAccessException e) {
							throw unwrap(e);
						}
					} catch (ServerAccessException e) {
						throw unwrap(e);
					}
				} catch (ServerAccessException e) {
					// Server access failures are reported with a description of the transfer and
					// are not rethrown.
					ServerAccessUIUtil.showErrorMessage(getUIContext(), describeTransfer(content.getArray(), content.isCopy()), e);
				} catch (Exception e) {
					// Any other exception is shown in a dialog and then rethrown to the caller.
					LNExceptionDialogCreator.newDialog(getUIContext()).withTitle(getName())
							.withMessage(LNException.getMessageDataFrom(e)).withThrowable(e).show();
					throw e;
				}
			}

			@NotNull
			private Data describeTransfer(IdentifiableView[] copied, boolean isCopy) {
				if (isCopy) {
					// For example, three copied elements give "Kopieren von 3 gewählten
					// Elementen...". An empty array takes the count branch with 0.
					return (copied.length == 1)
							? UIText.textDE("Kopieren von Element '%1'...").param("%1", copied[0].getNameData()).build()
							: UIText.textDE("Kopieren von %1 gewählten Elementen...").param("%1", copied.length).build();
				} else {
					return (copied.length == 1)
							? UIText.textDE("Verschieben von Element '%1'...").param("%1", copied[0].getNameData()).build()
							: UIText.textDE("Verschieben von %1 gewählten Elemente...").param("%1",
							copied.length).build();
				}
			}

			private static ServerAccessException unwrap(ServerAccessException e) {
				return e;
			}
		};
		action.setEnabled(enabled);
		return action;
	}

	/**
	 * Creates the "Properties" user action.
	 *
	 * @param selection The current selection.
	 * @param selectedType The current {@link AbstractConsolidationAreaElementMetaDataPopupType}
	 */
	private UserAction createBasicPropertiesUserAction(TreeDataNodeSelection selection, AbstractConsolidationAreaElementMetaDataPopupType<T1, T2> selectedType) {
		TreeDataNode node = selection.getCurrentNode();
		UserAction action = new SarahUserActions.ShowBasicPropertiesUserAction(getUIContext(), node,
				selectedType != null ? selectedType.getMetaData().getLabelName() : Text.NIL);
		action.setEnabled(selection.isRenameActionEnabled() && selectedType != null);
		return action;
	}

	/*
	 * ===================================================================================================
	 * Utilities
	 * ===================================================================================================
	 */

	/**
	 * Find the type for the given node.
	 *
	 * @param node The node.
	 * @return The popup type or <code>null</code> if no type is supported.
	 */
	@Nullable
	private AbstractConsolidationAreaElementMetaDataPopupType<T1, T2> findTypeForNode(T2 node) {
		// The first type in list order whose delegate class matches wins, so if two types share a
		// delegate class the earlier one shadows the later one. The list is fetched again and
		// scanned on every lookup.
		for (AbstractConsolidationAreaElementMetaDataPopupType<T1, T2> popupType : getPopupTypeList()) {
			if (popupType.isSupported(node)) {
				return popupType;
			}
		}
		return null;
	}

	/**
	 * Find the type for the given data.
	 *
	 * @param data The data.
	 * @return The popup type or <code>null</code> if no type is supported.
	 */
	@Nullable
	private AbstractConsolidationAreaElementMetaDataPopupType<T1, T2> findTypeForData(T1 data) {
		// This matches by identity, not equality: a meta data entry from
		// getNewUserActionPopupTypes finds a type only if it is the very instance that type was
		// built with.
		for (AbstractConsolidationAreaElementMetaDataPopupType<T1, T2> popupType : getPopupTypeList()) {
			if (popupType.isSupported(data)) {
				return popupType;
			}
		}
		return null;
	}

	/**
	 * Return if the user has the passed {@link Permission}.
	 *
	 * @param permission The {@link Permission} to check.
	 * @return <code>true</code> if the user has the permission or if the permission provided is <code>null</code>
	 */
	private boolean isPermitted(@Nullable Permission permission) {
		// A null permission means the action is not restricted.
		return permission == null || com.calnolio.permission.SecurityManager.current().hasPermission(permission);
	}

	/**
	 * Add custom user actions to the list.
	 *
	 * @param list      The user action list.
	 * @param selection The selection
	 * @param treeModel The tree model.
	 * @param selectedConsolidatableElementMetaDataPopupType  The type corresponding to the current node (may be <code>null</code>).
	 */
	private void addCustomUserActions(UserActionList list, TreeDataNodeSelection selection, LNTreeTableContext treeModel, AbstractConsolidationAreaElementMetaDataPopupType<T1, T2> selectedConsolidatableElementMetaDataPopupType) {
		if (selectedConsolidatableElementMetaDataPopupType != null) {
			for (UserAction userAction : selectedConsolidatableElementMetaDataPopupType.createCustomUserActions(selection, treeModel, getUIContext())) {
				list.add(userAction);
			}
		}
	}

	/**
	 * Add working area specific user actions to the list.
	 *
	 * @param list      The user action list.
	 * @param selection The selection
	 * @param selectedConsolidatableElementMetaDataPopupType  The type corresponding to the current node (may be <code>null</code>).
	 */
	private void addWorkingAreaSpecificUserActions(UserActionList list, TreeDataNodeSelection selection, AbstractConsolidationAreaElementMetaDataPopupType<T1, T2> selectedConsolidatableElementMetaDataPopupType) {
		if (selectedConsolidatableElementMetaDataPopupType != null) {
			for (UserAction userAction : selectedConsolidatableElementMetaDataPopupType.createWorkingAreaSpecificUserActions(selection, getUIContext())) {
				list.add(userAction);
			}
		}
	}

	/**
	 * Add tree-specific user actions to the given user action list.
	 *
	 * @param list          The user action list.
	 * @param selection     The selection
	 * @param treeModel     The tree model.
	 * @param selectedItemType The type corresponding to the current node (may be <code>null</code>).
	 */
	private void addTreeUserActions(UserActionList list, TreeDataNodeSelection selection, LNTreeTableContext treeModel, AbstractConsolidationAreaElementMetaDataPopupType<T1, T2> selectedItemType) {
		// workspace permission needed for all restricted actions:
		boolean workspaceAccessPermitted = selectedItemType == null || isPermitted(selectedItemType.getWorkspacePermission());
		// The menu order is: cut, copy, copy as hyperlink, paste, working-area actions, sort,
		// delete, custom actions, separator, properties.
		UserAction cutAction = createCutUserAction(selection, true);
		// With no matching type, workspaceAccessPermitted is true and isPermitted(null) is true,
		// so every action is access-permitted.
		cutAction.setAccessPermitted(workspaceAccessPermitted && isPermitted(selectedItemType == null ? null : selectedItemType.getCutActionPermission()));
		list.add(cutAction);
		// Copy and copy as hyperlink get no access check; only their enabled state comes from the
		// selection.
		list.add(createCopyUserAction(selection));
		list.add(createCopyAsHyperlinkAction(selection));

		UserAction pasteAction = createPasteUserAction(selection.getCurrentNode(), selection.isPasteActionEnabled());
		pasteAction.setAccessPermitted(workspaceAccessPermitted && isPermitted(selectedItemType == null ? null : selectedItemType.getPasteActionPermission()));
		list.add(pasteAction);

		addWorkingAreaSpecificUserActions(list, selection, selectedItemType);

		// The sort action is created with enabled true; whether it is actually enabled depends on
		// selection.isSortActionEnabled.
		UserAction sortAction = createSortChildrenUserAction(selection, true, true);
		sortAction.setAccessPermitted(workspaceAccessPermitted && isPermitted(selectedItemType == null ? null : selectedItemType.getSortedActionPermission()));
		list.add(sortAction);

		UserAction deleteAction = createDeleteUserAction(selection, true, treeModel);
		deleteAction.setAccessPermitted(workspaceAccessPermitted && isPermitted(selectedItemType == null ? null : selectedItemType.getDeleteActionPermission()));
		list.add(deleteAction);

		addCustomUserActions(list, selection, treeModel, selectedItemType);

		list.addSeparator();

		UserAction propertiesAction = createBasicPropertiesUserAction(selection, selectedItemType);
		// Properties needs only the workspace permission; there is no per-action permission for
		// it.
		propertiesAction.setAccessPermitted(workspaceAccessPermitted);
		list.add(propertiesAction);
	}

	/**
	 * Add new user actions to the given user action list.
	 *
	 * @param list               The user action list.
	 * @param popupTypeList      The list of popup types.
	 * @param parent             The parent node. This node will be used as the context for the new actions.
	 */
	private void addNewUserActions(UserActionList list, List<T1> popupTypeList, T2 parent) {
		for (T1 metaData : popupTypeList) {
			// A null entry marks a separator. While the list is still empty no separator is added,
			// so the submenu never starts with one.
			if (metaData == null && !list.isEmpty()) {
				list.addSeparator();
				continue;
			}
			// A leading null falls through to this lookup. It then finds a type only if some type
			// was built with null meta data; otherwise it is skipped.
			AbstractConsolidationAreaElementMetaDataPopupType<T1, T2> popupType = findTypeForData(metaData);
			if (popupType != null) {
				AbstractUserAction action = popupType.createUserAction(parent, getUIContext());
				Permission permission = popupType.getWorkspacePermission();
				// Only the workspace permission gates "New" entries. A null permission means no
				// restriction, the same rule as isPermitted.
				action.setAccessPermitted(permission == null || com.calnolio.permission.SecurityManager.current().hasPermission(permission));
				list.add(action);
			}
		}
	}
}
