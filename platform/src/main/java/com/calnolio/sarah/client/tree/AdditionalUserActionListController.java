package com.calnolio.sarah.client.tree;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.sarah.shared.misc.NodeInfoContainer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds the actions of a module to the popup menu of the workspace trees for the nodes it knows.
 */
public interface AdditionalUserActionListController {

	/** The actions for the selection in the tree; the node info describes the node the menu is for. */
	@NotNull
	UserActionList createUserActionList(@NotNull TreeDataNodeSelection selection, @Nullable NodeInfoContainer nodeInfo, @NotNull UIContext context);

	/** The actions for nodes selected outside a tree (e.g. in a list); none unless a module offers some. */
	@NotNull
	default UserActionList createUserActionList(@NotNull TreeDataNode[] selectedNodes, @NotNull UIContext context) {
		return new UserActionList();
	}
}
