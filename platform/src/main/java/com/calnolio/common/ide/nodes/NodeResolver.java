package com.calnolio.common.ide.nodes;

import java.util.Iterator;

import calnolio.api.dashboard.data.DashboardDataKey;

import com.calnolio.common.ide.IDENode;
import com.calnolio.common.ide.nodes.structure.ProjectNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the nodes of a program by their keys.
 */
public class NodeResolver {

	/** The node of the project with the key; null where there is none. */
	@Nullable
	public IDENode<?> findNode(@NotNull ProjectNode project, @NotNull DashboardDataKey key) {
		for (Iterator<IDENode<?>> it = IDENode.getTreeIterator(project); it.hasNext(); ) {
			IDENode<?> node = it.next();
			if (node.getKey().equals(key)) {
				return node;
			}
		}
		return null;
	}
}
