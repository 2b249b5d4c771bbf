package com.calnolio.sarah.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.server.modelaccess.EventCallback;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.communication.datamodel.UserDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.user.UserTreeDataModel;
import com.calnolio.user.database.model.PermissionHolder;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserGroup;
import com.calnolio.user.database.model.UserModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ln.base_data.i18n.UIName;
import ln.base_data.time.point.UTC;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The model's users and user groups: below the root the folder of all users and the folder of
 * the groups, each group with the users and groups that are its members now. The two folders are
 * no model objects; their IDs are those the user section navigates to.
 */
public class UserDataModelGeneratorImpl extends AbstractTreeMADMG<UserTreeDataModel> implements UserDataModelGenerator {

	/** The tree as the client has it, to send it the changes of the next model event. */
	private TreeDataNode sent;

	@Override
	protected UserTreeDataModel createTreeDataModel() {
		sent = createRoot();
		return new UserTreeDataModel(dataModelGeneratorParameter, createRoot());
	}

	@NotNull
	private static TreeDataNode createRoot() {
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
		return root;
	}

	@Override
	protected NotificationKey[] getNotificationKeys() {
		return new NotificationKey[] {UserModel.NOTIFICATION_KEY, new ClassNotificationKey(User.class.getName()),
				new ClassNotificationKey(UserGroup.class.getName())};
	}

	/** A user or group was added, removed or changed: the client gets the nodes that differ from what it has. */
	@Override
	public void modelChanged(@NotNull ModelEvent event) {
		TreeDataNode root = createRoot();
		sendChanges(List.of(root.getObjectID()), sent, root, event.getEventCallback());
		sent = root;
	}

	/** Makes the children of the node the client has at the path those of the new node (matched by object ID). */
	private void sendChanges(List<Long> path, TreeDataNode former, TreeDataNode node, @Nullable EventCallback callback) {
		List<Long> ids = new ArrayList<>();
		for (TreeDataNode child : node.getChildren()) {
			ids.add(child.getObjectID());
		}
		List<TreeDataNode> kept = new ArrayList<>(former.getChildren());
		for (int i = kept.size() - 1; i >= 0; i--) {
			if (!ids.contains(kept.get(i).getObjectID())) {
				removeChild(path, i, callback);
				kept.remove(i);
			}
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			TreeDataNode child = node.getChild(i);
			if (i < kept.size() && kept.get(i).getObjectID() == child.getObjectID()) {
				if (!kept.get(i).getNameData().equals(child.getNameData())) {
					changeChild(path, i, child, callback);
				}
				List<Long> childPath = new ArrayList<>(path);
				childPath.add(child.getObjectID());
				sendChanges(childPath, kept.get(i), child, callback);
				continue;
			}
			for (int j = i + 1; j < kept.size(); j++) {
				if (kept.get(j).getObjectID() == child.getObjectID()) {
					removeChild(path, j, callback);
					kept.remove(j);
					break;
				}
			}
			insertChild(path, i, child, callback);
			kept.add(i, child);
		}
	}
}
