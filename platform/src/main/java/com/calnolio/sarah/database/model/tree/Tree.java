package com.calnolio.sarah.database.model.tree;

import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.HierarchyElement;

import org.jetbrains.annotations.NotNull;
import java.util.Iterator;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.base_util.IteratorUtil;

/**
 * A workspace element that holds a tree of nodes under one root node.
 */
public interface Tree extends HierarchyElement {

	@NotNull
	Node getRoot();

	/** The kinds of node that may be added below the root. */
	@NotNull
	AddableChildrenConfig getAddableChildrenConfig();

	/** The object ID of the workspace the tree belongs to. */
	long getWorkspaceOID();

	/** Whether the current user may read (write: false) or change (true) the tree over RQL. */
	boolean hasRQLPermission(boolean write);

	/** The permission to read (write: false) or change (true) the tree. */
	@NotNull
	Permission getPermission(boolean write);

	/** The name of the tree's workspace: the tree's own name. */
	@NotNull
	default NameData getWorkspaceName() {
		return getNameData();
	}

	/** The nodes of the tree (root first, depth first) that the filter accepts. */
	@NotNull
	default Iterator<Node> getIterator(@NotNull NodeFilter filter) {
		return IteratorUtil.createFilterIterator(getRoot().getTreeIterator(), filter::isValid);
	}
}
