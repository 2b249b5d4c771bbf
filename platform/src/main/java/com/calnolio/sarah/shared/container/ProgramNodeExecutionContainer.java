package com.calnolio.sarah.shared.container;

import java.io.Serializable;
import java.util.Objects;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import org.jetbrains.annotations.NotNull;

/**
 * A program node together with whether the initial and deleting tasks of its program are run
 * when the node is created, copied or deleted.
 */
public final class ProgramNodeExecutionContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	private final IdentifiableView programNode;
	private final boolean taskExecutable;

	public ProgramNodeExecutionContainer(@NotNull IdentifiableView programNode, boolean taskExecutable) {
		this.programNode = Objects.requireNonNull(programNode);
		this.taskExecutable = taskExecutable;
	}

	@NotNull
	public IdentifiableView getProgramNode() {
		return programNode;
	}

	public boolean isTaskExecutable() {
		return taskExecutable;
	}

	@Override
	public String toString() {
		return programNode + (taskExecutable ? " (with tasks)" : "");
	}
}
