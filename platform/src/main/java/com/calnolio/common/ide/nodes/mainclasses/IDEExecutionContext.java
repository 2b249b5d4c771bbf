package com.calnolio.common.ide.nodes.mainclasses;

import com.calnolio.common.ide.execution.RuntimeEnvironment;

import org.jetbrains.annotations.NotNull;

/**
 * One run of a program in its environment; shutting it down ends the run.
 */
public class IDEExecutionContext {

	@NotNull
	private final RuntimeEnvironment environment;
	private volatile boolean shutdown;

	public IDEExecutionContext(@NotNull RuntimeEnvironment environment) {
		this.environment = environment;
	}

	@NotNull
	public RuntimeEnvironment getRuntimeEnvironment() {
		return environment;
	}

	/** Ends the run; a second call does nothing. The data provider stays with its owner. */
	public void shutdown() {
		shutdown = true;
	}

	public boolean isShutdown() {
		return shutdown;
	}
}
