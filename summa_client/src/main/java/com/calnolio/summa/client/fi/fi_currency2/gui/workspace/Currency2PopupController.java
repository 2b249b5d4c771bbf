package com.calnolio.summa.client.fi.fi_currency2.gui.workspace;

import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.context.ExplorerContext;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.client.misc.HierarchyFolderElementPopupController;
import com.calnolio.sarah.client.tree.IdentifiableViewArrayClipboardContent;
import com.calnolio.sarah.client.tree.TreeDataNodeSelection;
import com.calnolio.summa.client.fi.fi_currency2.gui.workspace.useractions.NewCurrencyConversionUserAction;
import com.calnolio.summa.client.fi.fi_currency2.gui.workspace.useractions.NewDisplayCurrencyUserAction;
import com.calnolio.summa.client.fi.fi_currency2.gui.workspace.useractions.NewTransactionCurrencyUserAction;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.CurrencyConversionTreeDataNode;

import ln.base_util.Util;

/**
 * Controller for the popup menu of the 'Currency' section.
 */
public final class Currency2PopupController extends HierarchyFolderElementPopupController {

	public Currency2PopupController(ExplorerContext pContext, AbstractLNTreeTableViewModel pTreeTableViewModel) {
		super(pContext, pTreeTableViewModel);
	}

	@Override
	protected TreeDataNodeSelection getTreeDataNodeSelection(LNTreeTableContext context) {
		// Replaces the default selection rules with the currency-specific ones below.
		return new CurrencyTreeDataNodeSelection(context.getSelection());
	}

	/**
	 * Adds the user actions of the context sensitive submenu "New".
	 */
	@Override
	protected void addUserActionsToFolderNewList(UserActionList pUserActions, FolderTreeDataNode pFolder, TreeDataNodeSelection pSelection) {
		// The permission is checked once. Without it the action is still added, but disabled.
		boolean allowed = SecurityManager.current().hasPermission(SummaPermissions.CurrencyPermissions.CONFIGURE_CURRENCIES);
		if (isDisplayCurrencyFolder(pFolder)) {
			NewDisplayCurrencyUserAction userAction = new NewDisplayCurrencyUserAction(getUIContext(), pFolder);
			userAction.setEnabled(allowed);
			pUserActions.add(userAction);
		} else if (isTransactionCurrencyFolder(pFolder)) {
			NewTransactionCurrencyUserAction userAction = new NewTransactionCurrencyUserAction(getUIContext(), pFolder);
			userAction.setEnabled(allowed);
			pUserActions.add(userAction);
		} else if (isCurrencyConversionFolder(pFolder)) {
			NewCurrencyConversionUserAction userAction = new NewCurrencyConversionUserAction(getUIContext(), pFolder);
			userAction.setEnabled(allowed);
			pUserActions.add(userAction);
		} else {
			// Every folder offered here must be one of the three currency folder kinds; any other
			// delegate class throws instead of giving an empty "New" list.
			throw new IllegalArgumentException("snh: unexpected folder-class: " + ((Object) pFolder).getClass().getSimpleName());
		}
	}

	@Override
	protected boolean isElementEditingPermitted(TreeDataNodeSelection pSelection) {
		return SecurityManager.current().hasPermission(SummaPermissions.CurrencyPermissions.CONFIGURE_CURRENCIES);
	}

	/**
	 * A non-folder gives false. Otherwise the result depends only on an exact match of the
	 * delegate class name.
	 */
	private static boolean isDisplayCurrencyFolder(TreeDataNode pFolder) {
		if (!(pFolder instanceof FolderTreeDataNode)) {
			return false;
		}

		return Util.equals(pFolder.getDelegateClass(),
				"com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.displaycurrency.PersistentDisplayCurrencyFolder");
	}

	private static boolean isTransactionCurrencyFolder(TreeDataNode pFolder) {
		if (!(pFolder instanceof FolderTreeDataNode)) {
			return false;
		}

		return Util.equals(pFolder.getDelegateClass(),
				"com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.transactioncurrency.PersistentTransactionCurrencyFolder");
	}

	private static boolean isCurrencyConversionFolder(TreeDataNode pFolder) {
		if (!(pFolder instanceof FolderTreeDataNode)) {
			return false;
		}

		return Util.equals(pFolder.getDelegateClass(),
				"com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.currencyconversion.PersistentCurrencyConversionFolder");
	}

	private static class CurrencyTreeDataNodeSelection extends TreeDataNodeSelection {
		public CurrencyTreeDataNodeSelection(LNTreeTableSelection selection) {
			super(selection);
		}

		// only folders can have New-actions
		@Override
		protected boolean isNewActionable(TreeDataNode pNode) {
			return pNode instanceof FolderTreeDataNode;
		}

		@Override
		protected boolean isCuttable(TreeDataNode pNode) {
			return true;
		}

		// symbolic objects can not be deleted
		@Override
		protected boolean isDeletable(TreeDataNode node) {
			// Decided only by object ID, not by node type. Every other ID is deletable.
			long objectID = node.getObjectID();
			return objectID != 1320L &&
					objectID != 1355L &&
					objectID != 1356L;
		}

		@Override
		protected boolean isCopyable(TreeDataNode pNode) {
			return true;
		}

		@Override
		protected boolean isCopyableAsHyperlink(TreeDataNode pNode) {
			return true;
		}

		@Override
		protected boolean isRenamable(TreeDataNode pNode) {
			return true;
		}

		// folders are pastable into a target of the same type; for display currencies and transaction currencies, also treenodes of the same type can be pasted
		@Override
		protected boolean isPastable(TreeDataNode pNode, TreeDataNode pPasteTargetNode, byte pOperation) {
			// The clipboard is read on every call. A null content skips the copy check, and the
			// rules below decide alone.
			IdentifiableViewArrayClipboardContent clipBoardContent = IdentifiableViewArrayClipboardContent.fromClipboard();

			// in copy case, pasted elements may only be pasted when the target is a folder too
			if (clipBoardContent != null && clipBoardContent.isCopy()) {
				// Applies only to copies. A cut may still target a currency node, if the type
				// rules below allow it.
				if (!(pPasteTargetNode instanceof FolderTreeDataNode)) {
					return false;
				}
			}

			// folders can only copied to folders
			if (!(pNode instanceof FolderTreeDataNode)) {
				return false;
			}

			// symbolic elements can never be pasted
			if (pPasteTargetNode.getObjectID() == 1350L ||
					pPasteTargetNode.getObjectID() == 1351L ||
					pPasteTargetNode.getObjectID() == 1324L) {
				// These three targets refuse any paste. They are not the IDs that isDeletable
				// protects.
				return false;
			}

			// display currencies can only be pasted into display currency folders
			boolean pasteDC = pPasteTargetNode instanceof DisplayCurrencyTreeDataNode && isDisplayCurrencyFolder(pNode);

			// display currency folders can only be pasted DC folders
			boolean pasteDCFolder = isDisplayCurrencyFolder(pPasteTargetNode) && isDisplayCurrencyFolder(pNode);

			// transaction currencies can only be pasted into transaction currency folders
			boolean pasteTC = pPasteTargetNode instanceof TransactionCurrencyTreeDataNode && isTransactionCurrencyFolder(pNode);

			// transaction currency folders can only be pasted TC folders
			boolean pasteTCFolder = isTransactionCurrencyFolder(pPasteTargetNode) && isTransactionCurrencyFolder(pNode);

			// currency conversions can only be pasted into currency conversion folders
			boolean pasteCC = pPasteTargetNode instanceof CurrencyConversionTreeDataNode && isCurrencyConversionFolder(pNode);

			// currency conversion folders can only be pasted CC folders
			boolean pasteCCFolder = isCurrencyConversionFolder(pPasteTargetNode) && isCurrencyConversionFolder(pNode);

			// pNode is already known to be a folder here. True only when the target is a node or
			// folder of the same kind as pNode. For example, a display currency folder pasted onto
			// a transaction currency folder gives false. pOperation is not consulted.
			return pasteDC || pasteDCFolder || pasteTC || pasteTCFolder || pasteCC || pasteCCFolder;
		}
	}
}
