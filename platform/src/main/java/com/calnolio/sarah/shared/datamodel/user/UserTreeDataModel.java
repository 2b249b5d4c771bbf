package com.calnolio.sarah.shared.datamodel.user;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import ln.base_util.IteratorUtil;

import org.jetbrains.annotations.NotNull;

/**
 * The tree of user groups and users.
 */
public class UserTreeDataModel extends TreeDataModel {

	private static final long serialVersionUID = 1L;

	/** The IDs of the folder of all users and of the folder of the user groups below the root. */
	public static final long USER_FOLDER_OID = 201L;
	public static final long USER_GROUP_FOLDER_OID = 202L;

	public UserTreeDataModel(DataModelGeneratorParameter dataModelGeneratorParameter, @NotNull TreeDataNode root) {
		super(dataModelGeneratorParameter, root);
	}

	/**
	 * The users of the tree; recursive takes those in all groups, otherwise only those directly
	 * below the root.
	 */
	@NotNull
	public IteratorUtil.FilterIterator<UserTreeDataNode> getAllUsersIterator(boolean recursive) {
		List<TreeDataNode> nodes = new ArrayList<>();
		Deque<TreeDataNode> open = new ArrayDeque<>(getRoot().getChildren());
		while (!open.isEmpty()) {
			TreeDataNode node = open.poll();
			nodes.add(node);
			if (recursive) {
				open.addAll(node.getChildren());
			}
		}
		java.util.Iterator<UserTreeDataNode> users = nodes.stream().filter(UserTreeDataNode.class::isInstance)
				.map(UserTreeDataNode.class::cast).iterator();
		return new IteratorUtil.FilterIterator<>(users) {
			@Override
			public boolean accept(UserTreeDataNode element) {
				// the source holds the user nodes only
				return true;
			}
		};
	}
}
