package com.calnolio.sarah.server.modelaccess;

import java.util.concurrent.Callable;

import ln.imdb.DatabaseAccess;
import ln.imdb.WriteAccess;
import ln.imdb.txn.WriteTransaction;

import ln.imdb.locking.LockOwner;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A write access to a model on behalf of a user, run with the given priority.
 */
public abstract class SarahWriteAccess extends WriteAccess {

	private final String userName;
	private final WriteTransaction.ExecutionPriority priority;
	@Nullable
	private final LockOwner lockOwner;

	public SarahWriteAccess(@NotNull String userName, @NotNull String name) {
		this(userName, name, WriteTransaction.ExecutionPriority.NORMAL);
	}

	public SarahWriteAccess(@NotNull String userName, @NotNull String name,
			@NotNull WriteTransaction.ExecutionPriority priority) {
		this(userName, name, priority, null);
	}

	/**
	 * @param lockOwner the owner of the locks the access relies on; null where it holds none
	 */
	public SarahWriteAccess(@NotNull String userName, @NotNull String name,
			@NotNull WriteTransaction.ExecutionPriority priority, @Nullable LockOwner lockOwner) {
		super(name);
		this.userName = userName;
		this.priority = priority;
		this.lockOwner = lockOwner;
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

	/**
	 * A write access with the priority, run for the lock owner that holds the locks it relies on;
	 * it has no result.
	 */
	@NotNull
	public static SarahWriteAccess createSarahWriteAccess(@NotNull String userName, @NotNull String name,
			@NotNull WriteTransaction.ExecutionPriority priority, @NotNull LockOwner lockOwner,
			@NotNull DatabaseAccess.Executable executable) {
		return new SarahWriteAccess(userName, name, priority, lockOwner) {
			@Override
			protected void execute() throws Exception {
				executable.execute();
			}
		};
	}

	/** A write access without a result. */
	@NotNull
	public static SarahWriteAccess createSarahWriteAccess(@NotNull String userName, @NotNull String name,
			@NotNull DatabaseAccess.Executable executable) {
		return new SarahWriteAccess(userName, name) {
			@Override
			protected void execute() throws Exception {
				executable.execute();
			}
		};
	}

	/** The owner of the locks this access works under; null where it holds none. */
	@Nullable
	public LockOwner getLockOwner() {
		return lockOwner;
	}

	/** A write access whose result is what the callable returns. */
	@NotNull
	public static SarahWriteAccess createSarahWriteAccess(@NotNull String userName, @NotNull String name,
			@NotNull Callable<?> callable) {
		return new SarahWriteAccess(userName, name) {
			@Override
			protected void execute() throws Exception {
				setResult(callable.call());
			}
		};
	}
}
