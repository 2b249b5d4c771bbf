package com.calnolio.common.ide.nodes.mainclasses;

import java.util.Objects;

import com.calnolio.common.ide.IDENode;
import com.calnolio.common.ide.nodes.structure.ProjectNode;

import org.jetbrains.annotations.NotNull;

/**
 * What a run of a program starts with: the node of the project the run begins at.
 */
public class IDERunnable {

	private final ProjectNode projectNode;
	private final IDENode<?> startNode;

	public IDERunnable(@NotNull ProjectNode projectNode, @NotNull IDENode<?> startNode) {
		this.projectNode = Objects.requireNonNull(projectNode);
		this.startNode = Objects.requireNonNull(startNode);
	}

	@NotNull
	public ProjectNode getProjectNode() {
		return projectNode;
	}

	@NotNull
	public IDENode<?> getStartNode() {
		return startNode;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + startNode + "]";
	}
}
