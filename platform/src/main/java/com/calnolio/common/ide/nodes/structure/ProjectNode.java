package com.calnolio.common.ide.nodes.structure;

import java.util.Iterator;

import calnolio.api.dashboard.data.DashboardDataKey;

import com.calnolio.common.ide.IDENode;
import com.calnolio.common.ide.nodes.NodeResolver;
import com.calnolio.common.ide.nodes.mainclasses.IDEMainClass;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The root of a program's node tree.
 */
public class ProjectNode extends IDENode<IDENode<?>> {

	private final NodeResolver nodeResolver = new NodeResolver();

	public ProjectNode(@NotNull DashboardDataKey key) {
		super(key);
	}

	/** The root of the node tree: the project itself. */
	@NotNull
	public IDENode<?> getRootNode() {
		return this;
	}

	/** Finds nodes of this project by their keys. */
	@NotNull
	public NodeResolver getNodeResolver() {
		return nodeResolver;
	}

	/** The program's main class; null where the tree holds none. */
	@Nullable
	public IDEMainClass findMainClass() {
		for (Iterator<IDENode<?>> it = getTreeIterator(this); it.hasNext(); ) {
			IDENode<?> node = it.next();
			if (node instanceof IDEMainClass) {
				return (IDEMainClass) node;
			}
		}
		return null;
	}
}
