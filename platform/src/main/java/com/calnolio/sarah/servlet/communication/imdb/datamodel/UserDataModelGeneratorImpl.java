package com.calnolio.sarah.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.communication.datamodel.UserDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.user.UserTreeDataModel;
import com.calnolio.user.database.model.PermissionHolder;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserGroup;
import com.calnolio.user.database.model.UserModel;

import java.util.Iterator;
import java.util.List;

import ln.base_data.i18n.UIName;
import ln.base_data.time.point.UTC;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

/**
 * The model's users and user groups: below the root the folder of all users and the folder of
 * the groups, each group with the users and groups that are its members now. The two folders are
 * no model objects; their IDs are those the user section navigates to.
 */
public class UserDataModelGeneratorImpl extends AbstractTreeMADMG<UserTreeDataModel> implements UserDataModelGenerator {

	@Override
	protected UserTreeDataModel createTreeDataModel() {
		UserModel userModel = UserModel.current();
		TreeDataNode root = new TreeDataNode(UIName.DE("Benutzer und Benutzergruppen"), UserModel.class.getName());
		FolderTreeDataNode userFolder = new FolderTreeDataNode(UserTreeDataModel.USER_FOLDER_OID, UIName.DE("Benutzer"), null, false, URIPath.NIL);
		FolderTreeDataNode groupFolder = new FolderTreeDataNode(UserTreeDataModel.USER_GROUP_FOLDER_OID, UIName.DE("Benutzergruppen"), null, false,
				URIPath.NIL);
		root.addChild(userFolder);
		root.addChild(groupFolder);
		for (Iterator<User> users = userModel.getUserIterator(); users.hasNext();) {
			userFolder.addChild(users.next().createIdentifiableView());
		}
		for (UserGroup group : userModel.getUserGroups()) {
			TreeDataNode groupNode = (TreeDataNode) group.createIdentifiableView();
			for (PermissionHolder member : group.getChildPermissionHolders().keySet()) {
				if (member instanceof User && ((User) member).isActiveMemberOf(group)) {
					groupNode.addChild(((User) member).createIdentifiableView());
				} else if (member instanceof UserGroup && group.isMemberAt(member, UTC.now())) {
					groupNode.addChild((TreeDataNode) ((UserGroup) member).createIdentifiableView());
				}
			}
			groupFolder.addChild(groupNode);
		}
		return new UserTreeDataModel(dataModelGeneratorParameter, root);
	}

	@Override
	protected NotificationKey[] getNotificationKeys() {
		return new NotificationKey[] {UserModel.NOTIFICATION_KEY, new ClassNotificationKey(User.class.getName()),
				new ClassNotificationKey(UserGroup.class.getName())};
	}

	/** A user or group was added, removed or changed: both folders are sent again. */
	@Override
	public void modelChanged(@NotNull ModelEvent event) {
		TreeDataNode root = createTreeDataModel().getRoot();
		List<Long> rootPath = List.of(root.getObjectID());
		removeChild(rootPath, 1, null);
		removeChild(rootPath, 0, null);
		insertChild(rootPath, 0, root.getChild(0), null);
		insertChild(rootPath, 1, root.getChild(1), event.getEventCallback());
	}
}
