package com.calnolio.sarah.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.communication.datamodel.UserDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.user.UserTreeDataModel;
import com.calnolio.user.database.model.PermissionHolder;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserGroup;
import com.calnolio.user.database.model.UserModel;

import java.util.Iterator;

import ln.base_data.i18n.UIName;
import ln.base_data.time.point.UTC;

import org.jetbrains.annotations.NotNull;

/**
 * The model's users and user groups: all users directly below the root, then each group with the
 * users and groups that are its members now.
 */
public class UserDataModelGeneratorImpl extends AbstractTreeMADMG<UserTreeDataModel> implements UserDataModelGenerator {

	@Override
	protected UserTreeDataModel createTreeDataModel() {
		UserModel userModel = UserModel.current();
		TreeDataNode root = new TreeDataNode(UIName.DE("Benutzer"), UserModel.class.getName());
		for (Iterator<User> users = userModel.getUserIterator(); users.hasNext();) {
			root.addChild(users.next().createIdentifiableView());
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
			root.addChild(groupNode);
		}
		return new UserTreeDataModel(dataModelGeneratorParameter, root);
	}

	/** Registers for no model events: the client reads the user tree again to see changes. */
	@Override
	public void modelChanged(@NotNull ModelEvent event) {
	}
}
