/*
 * Supplies the popup menu of the user tree. The selection it builds allows "new" only on folders
 * and deletion only on users and groups, and every edit also needs the current user's right to
 * edit the user and user-group workspace. The user folder offers a new user and any other folder a
 * new user group; both actions ask for input in a dialog, then ask the user servlet to create the
 * element under that folder's object ID.
 */
package com.calnolio.sarah.client.user;

import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.security.PasswordCoder;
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
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.shared.communication.servlet.imdb.UserServlet;
import com.calnolio.sarah.shared.datamodel.user.UserTreeDataModel;
import com.calnolio.user.shared.datamodel.role.RoleStore;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;

import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.nio.CharBuffer;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.imdb.string.WrongCharacterException;

import org.jetbrains.annotations.NotNull;

/**
 * The popup menu of the tree of users and user groups: a new user in the user folder, a new user
 * group in the group folder, and the usual editing actions; changes need the permission to edit the
 * user administration.
 */
public class UserPopupController extends HierarchyFolderElementPopupController<TreeDataNodeSelection> {

	public UserPopupController(@NotNull UIContext uiContext, @NotNull AbstractLNTreeTableViewModel treeViewModel) {
		super(uiContext, treeViewModel);
	}

	/** New elements are made in the folders; users and groups are deleted, the folders are no model objects. */
	@Override
	protected TreeDataNodeSelection getTreeDataNodeSelection(LNTreeTableContext context) {
		// An anonymous subclass, so that only these two checks differ from the default selection.
		return new TreeDataNodeSelection(context.getSelection()) {
			@Override
			protected boolean isNewActionable(TreeDataNode node) {
				return node instanceof FolderTreeDataNode;
			}

			@Override
			protected boolean isDeletable(TreeDataNode node) {
				return !(node instanceof FolderTreeDataNode);
			}
		};
	}

	@Override
	protected boolean isElementEditingPermitted(TreeDataNodeSelection selection) {
		// The inherited check and the security manager must both agree; if either refuses, edits
		// are disabled.
		return super.isElementEditingPermitted(selection) && SecurityManager.current().canEditUserAndUserGroupsWorkspace();
	}

	@Override
	protected void addUserActionsToFolderNewList(UserActionList newActions, FolderTreeDataNode folder, TreeDataNodeSelection selection) {
		// Only the folder with the user folder's object ID gets a new-user action; every other
		// folder gets a new-user-group action.
		ClientUserAction action = folder.getObjectID() == UserTreeDataModel.USER_FOLDER_OID ? new NewUserUserAction(getUIContext(), folder)
				: new NewUserGroupUserAction(getUIContext(), folder);
		// When editing is not permitted, the action is still added, but disabled.
		action.setEnabled(isElementEditingPermitted(selection));
		newActions.add(action);
	}

	/**
	 * Asks for the login name and the password (twice) and creates a user with them in the user
	 * folder; the password must follow the password policy.
	 */
	public static final class NewUserUserAction extends ClientUserAction {

		@NotNull
		private final FolderTreeDataNode parent;

		public NewUserUserAction(@NotNull UIContext uiContext, @NotNull FolderTreeDataNode parent) {
			super(uiContext, UIText.DE("Benutzer"), Symbol.NIL);
			this.parent = parent;
		}

		@Override
		protected void doExecute(ActionEvent event) throws ServerAccessException {
			JTextField name = new JTextField(20);
			JPasswordField first = new JPasswordField(20);
			JPasswordField second = new JPasswordField(20);
			JPanel panel = new JPanel(new GridLayout(0, 2, 6, 6));
			panel.add(new JLabel("Anmeldename:"));
			panel.add(name);
			panel.add(new JLabel("Kennwort:"));
			panel.add(first);
			panel.add(new JLabel("Kennwort wiederholen:"));
			panel.add(second);
			Window owner = getUIContext().getXWindow() == null ? null : getUIContext().getXWindow().getWindow();
			String title = "Neuer Benutzer";
			// The servlet is fetched once and serves both the password check and the creation.
			UserServlet servlet = ServletAccess.get(UserServlet.class);
			// The same panel is shown again after each refusal, so the entered name and passwords
			// stay for correction; Cancel or closing the dialog ends the loop without creating
			// anything.
			while (JOptionPane.showConfirmDialog(owner, panel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
					== JOptionPane.OK_OPTION) {
				char[] password = first.getPassword();
				char[] repeated = second.getPassword();
				try {
					UserServlet.UserCreationInfo.Builder builder = new UserServlet.UserCreationInfo.Builder();
					builder.setUserName(Name.valueOf(name.getText()));
					// A mismatch of the two entries is refused before the server's password policy
					// is consulted; otherwise the policy check yields null for an acceptable
					// password, or the refusal text.
					Data<?> refusal = !Arrays.equals(password, repeated) ? UIText.DE("Die beiden Eingaben des Kennworts stimmen nicht überein.")
							: servlet.readPasswordSecurityConfiguration().checkPassword(password, name.getText().trim());
					if (refusal != null) {
						JOptionPane.showMessageDialog(owner, DisplayDataFormatContextManager.toDisplayString(refusal), title,
								JOptionPane.ERROR_MESSAGE);
						// Reopens the dialog; the finally block still clears both arrays first.
						continue;
					}
					builder.setPassword(PasswordCoder.encode(CharBuffer.wrap(password)));
					// A new user starts with no user-administration access and the editor role for
					// database access.
					builder.setUserRoleStore(new RoleStore(UserAdministrationRole.NO_ACCESS, DatabaseAccessRole.EDITOR));
					servlet.createUser(builder.build(), parent.getObjectID());
					// A successful create leaves the loop here; a ServerAccessException from the
					// servlet leaves doExecute instead.
					return;
				} catch (WrongCharacterException e) {
					// Reported like a refusal, after which the loop shows the dialog again.
					JOptionPane.showMessageDialog(owner, DisplayDataFormatContextManager.toDisplayString(e.getMessageData()), title,
							JOptionPane.ERROR_MESSAGE);
				} finally {
					// Clears the password copies taken from the fields on every path: success,
					// refusal or exception.
					Arrays.fill(password, '\0');
					Arrays.fill(repeated, '\0');
				}
			}
		}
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
			// Nothing is created when the dialog yields a NIL name.
			if (!name.isNIL()) {
				ServletAccess.get(UserServlet.class).createNewUserGroup(name, parent.getObjectID());
			}
		}
	}
}
