package com.calnolio.common.ide.io;

/*
 * Stand-in for the program runtime: running a program (the static start below) is not part of
 * this build; it fails with IDEProgramExecutionException.
 */

import com.calnolio.common.ide.execution.RuntimeEnvironment;
import com.calnolio.common.ide.nodes.mainclasses.IDEExecutionContext;
import com.calnolio.common.ide.nodes.mainclasses.IDERunnable;
import com.calnolio.common.ide.nodes.structure.ProjectNode;

import org.jetbrains.annotations.NotNull;

/**
 * A program (e.g. an app) read from its program file: the header and the tree of its nodes.
 */
public interface IDEProgram {

	@NotNull
	IDEFileHeader getFileHeader();

	@NotNull
	ProjectNode getProjectNode();

	/** The program's main class; null where its node tree holds none. */
	@org.jetbrains.annotations.Nullable
	default com.calnolio.common.ide.nodes.mainclasses.IDEMainClass findMainClass() {
		return getProjectNode().findMainClass();
	}

	/** Runs the program's main class in the environment; the returned context ends the run. */
	@NotNull
	IDEExecutionContext start(@NotNull RuntimeEnvironment environment) throws IDEProgramExecutionException;

	/** Runs the runnable of the program's node tree in the environment (stand-in, see the top of the file). */
	@NotNull
	static IDEExecutionContext start(@NotNull RuntimeEnvironment environment, @NotNull IDERunnable runnable, @NotNull ProjectNode projectNode)
			throws IDEProgramExecutionException {
		throw new IDEProgramExecutionException("The program runtime is not part of this build.");
	}
}
