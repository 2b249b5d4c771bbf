/*
 * Builds the popup menu for the account view tree table. Each popup wraps the table selection in a
 * MySelection, whose predicates allow deleting account nodes and nothing else. fillUserActionList
 * offers actions only when the current object is an AccountTreeDataNode and AccountManager grants
 * modify permission on its object ID. In that case a delete action is always added, and a merge
 * action is added as well for multi-node selections. A single click on a column label during
 * pre-selection makes that column the model's compare column.
 */
package com.calnolio.summa.client.sections.accountview;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.sarah.client.misc.HierarchyElementPopupController;
import com.calnolio.sarah.client.misc.IdentifiableViewSelection;
import com.calnolio.sarah.client.misc.SarahUserActions;
import com.calnolio.summa.client.misc.AccountManager;
import com.calnolio.summa.client.sections.position.PositionUserActions;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.util.Arrays;

import ln.base_util.Util;

import org.jetbrains.annotations.Nullable;

/**
 * Popup menu controller for the account view table.
 */
public class AccountViewMenuController extends HierarchyElementPopupController<AccountViewMenuController.MySelection> {

	/**
	 * Constructor
	 *
	 * @param viewModel the view model
	 */
	public AccountViewMenuController(final AbstractLNTreeTableViewModel viewModel, UIContext uiContext) {
		super(uiContext, viewModel);

	}

	/**
	 * Every column label accepts a single click, whatever the column or row.
	 */
	protected boolean isPreSelectionColumnLabelSingleClickInteractable(int columnIdx, int rowIdx) {
		return true;
	}

	protected boolean handlePreSelectionColumnLabelSingleClick(int columnIdx, int rowIdx) {
		((AccountViewModel) getTreeViewModel()).setCompareColumn(columnIdx);
		return true;
	}

	
	@Override
	protected @Nullable MySelection createUserActionSelection(LNTreeTableContext treeContext) {
		// A fresh wrapper is made from the current table selection each time the menu is built.
		return new MySelection(treeContext.getSelection());
	}

	@Override
	protected void fillUserActionList(UserActionList userActionList, LNTreeTableContext treeContext,
			MySelection selection) {

		Object currentObject = selection.getCurrentObject();

		// Folder nodes, the root and null leave the list empty.
		if (currentObject instanceof AccountTreeDataNode) {
			addSelectionActions(userActionList, selection);
		} 
	}


	private void addSelectionActions(UserActionList userActionList, MySelection selection) {	
		
		// Only the current object's permission is checked; without it no action is added.
		if(!AccountManager.getInstance().hasAccountModifiyPermission(((AccountTreeDataNode) selection.getCurrentObject()).getObjectID())){
			return;
		}
		
		// The action receives every selected object, not only the current one; its enabled state
		// comes from the base selection's delete check, which uses isDeletable.
		UserAction deleteAction = new SarahUserActions.DeleteAllUserAction(getUIContext(), Arrays.asList(selection.getSelectedObjects()));
		deleteAction.setEnabled(selection.isDeleteActionEnabled());
		userActionList.add(deleteAction);

		if (selection.isMultiNodeSelection()) {
			// Enabled only when at least two accounts are selected and they share one position
			// model.
			UserAction mergeAction = new PositionUserActions.MergeAccountsUserAction(getUIContext(), true, Arrays.asList(selection.getSelectedObjects()));
			mergeAction.setEnabled(selection.isSameModelSelection());
			userActionList.add(mergeAction);
		}
	}

	/**
	 * selection implementation for the account view popup.
	 */
	public static final class MySelection extends IdentifiableViewSelection {

		public MySelection(LNTreeTableSelection selection) {
			super(selection);
		}

		protected boolean isRoot(Object object) {
			// Util.equals is used for the comparison with ROOT rather than calling equals on a
			// possibly null object.
			return Util.equals(AccountViewModel.ROOT, object);
		}

		protected int getChildCount(Object object) {
			// Any non-account object counts as having no children.
			if (object instanceof AccountTreeDataNode) {
				return ((AccountTreeDataNode) object).getChildCount();
			}
			return 0;
		}

		protected boolean isNewActionable(Object o) {
			// This and the following predicates return false, so new, cut, copy,
			// copy-as-hyperlink, rename and paste are never offered.
			return false;
		}

		protected boolean isCuttable(Object o) {
			return false;
		}

		protected boolean isDeletable(Object o) {
			return o instanceof AccountTreeDataNode;
		}

		protected boolean isCopyable(Object o) {
			return false;
		}

		protected boolean isCopyableAsHyperlink(Object o) {
			return false;
		}

		protected boolean isRenamable(Object o) {
			return false;
		}

		protected boolean isPastable(Object copiedObject, Object targetObject, byte dropLocation) {
			return false;
		}
		
		public boolean isPositionModelRoot(Object o) {
			return o instanceof AccountViewModel.PositionFolderNode;
		}
		
		/**
		 * Determines whether more than one account is selected AND all selected accounts are from the same position model.
		 */
		private boolean isSameModelSelection() {
			int count = getSelectedObjects().length;
			if (count < 2) {
				// must have at least two selected
				return false;
			}
			// -1 marks that no position model has been seen yet. For OIDs 7, 7, 9 it becomes 7 on
			// the first node, and the third node fails the comparison.
			long lastPositionModelOID = -1;
			for (Object selectedObject : getSelectedObjects()) {
				// A single non-account object in the selection rules out merging.
				if (!(selectedObject instanceof AccountTreeDataNode)) {
					return false;
				}
				AccountTreeDataNode account = (AccountTreeDataNode) selectedObject;
				if (lastPositionModelOID == -1) {
					lastPositionModelOID = account.getPositionModelOID();
				}
				if (lastPositionModelOID != account.getPositionModelOID()) {
					return false;
				}
			}
			return true;
		}
	}
}
