package com.calnolio.sarah.database.model.tree;

import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.HierarchyElement;

import org.jetbrains.annotations.NotNull;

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
}
