package com.calnolio.actor_stage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;

/**
 * The executor for work that runs outside any actor, e.g. follow-up server calls whose outcome
 * nobody waits for.
 */
public final class StaticExecutionContext {

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "static execution context");
		thread.setDaemon(true);
		return thread;
	});

	private StaticExecutionContext() {
	}

	@NotNull
	public static ExecutorService getExecutor() {
		return EXECUTOR;
	}
}
