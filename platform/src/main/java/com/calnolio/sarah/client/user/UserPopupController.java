package com.calnolio.sarah.client.user;

import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.dialogs.AbstractNewElementOKCancelDialogCreator;
import com.calnolio.sarah.client.misc.HierarchyFolderElementPopupController;
import com.calnolio.sarah.client.tree.TreeDataNodeSelection;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.UserServlet;

import java.awt.event.ActionEvent;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;

/**
 * The popup menu of the tree of users and user groups: a new user group in a group, and the
 * usual editing actions.
 */
public class UserPopupController extends HierarchyFolderElementPopupController<TreeDataNodeSelection> {

	public UserPopupController(@NotNull UIContext uiContext, @NotNull AbstractLNTreeTableViewModel treeViewModel) {
		super(uiContext, treeViewModel);
	}

	@Override
	protected TreeDataNodeSelection getTreeDataNodeSelection(LNTreeTableContext context) {
		return new TreeDataNodeSelection(context.getSelection());
	}

	@Override
	protected void addUserActionsToFolderNewList(UserActionList newActions, FolderTreeDataNode folder, TreeDataNodeSelection selection) {
		NewUserGroupUserAction action = new NewUserGroupUserAction(getUIContext(), folder);
		action.setEnabled(isElementEditingPermitted(selection));
		newActions.add(action);
	}

	/** Asks for a name and creates a user group with it in the parent group. */
	public static final class NewUserGroupUserAction extends ClientUserAction {

		@NotNull
		private final FolderTreeDataNode parent;

		public NewUserGroupUserAction(@NotNull UIContext uiContext, @NotNull FolderTreeDataNode parent) {
			super(uiContext, UIText.DE("Benutzergruppe"), Symbol.NIL);
			this.parent = parent;
		}

		@Override
		protected void doExecute(ActionEvent event) throws ServerAccessException {
			Name name = AbstractNewElementOKCancelDialogCreator.showDialogForNewName(getUIContext(), UIText.DE("Benutzergruppe"));
			if (name != null) {
				ServletAccess.get(UserServlet.class).createNewUserGroup(name, parent.getObjectID());
			}
		}
	}
}
