package com.calnolio.sarah.server.modelaccess;

import java.util.concurrent.Callable;

import ln.imdb.WriteAccess;
import ln.imdb.txn.WriteTransaction;

import org.jetbrains.annotations.NotNull;

/**
 * A write access to a model on behalf of a user, run with the given priority.
 */
public abstract class SarahWriteAccess extends WriteAccess {

	private final String userName;
	private final WriteTransaction.ExecutionPriority priority;

	public SarahWriteAccess(@NotNull String userName, @NotNull String name) {
		this(userName, name, WriteTransaction.ExecutionPriority.NORMAL);
	}

	public SarahWriteAccess(@NotNull String userName, @NotNull String name,
			@NotNull WriteTransaction.ExecutionPriority priority) {
		super(name);
		this.userName = userName;
		this.priority = priority;
	}

	@NotNull
	public String getUserName() {
		return userName;
	}

	@Override
	public boolean isWriteAccess() {
		return true;
	}

	@Override
	public WriteTransaction.ExecutionPriority getExecutionPriority() {
		return priority;
	}

	/** A write access whose result is what the callable returns. */
	@NotNull
	public static SarahWriteAccess createSarahWriteAccess(@NotNull String userName, @NotNull String name,
			@NotNull Callable<Object> callable) {
		return new SarahWriteAccess(userName, name) {
			@Override
			protected void execute() throws Exception {
				setResult(callable.call());
			}
		};
	}
}
