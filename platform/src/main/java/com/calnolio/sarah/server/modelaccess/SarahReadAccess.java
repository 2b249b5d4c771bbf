package com.calnolio.sarah.server.modelaccess;

import java.util.concurrent.Callable;

import ln.imdb.DatabaseAccess;

import org.jetbrains.annotations.NotNull;

/**
 * A read access to a model on behalf of a user; its name tells what it does (for logs).
 */
public abstract class SarahReadAccess<T> extends DatabaseAccess {

	private final String userName;

	public SarahReadAccess(@NotNull String userName, @NotNull String name) {
		super(name);
		this.userName = userName;
	}

	@NotNull
	public String getUserName() {
		return userName;
	}

	/** A read access whose result (of type T) is what the callable returns. */
	@NotNull
	public static <T> SarahReadAccess<T> createSarahReadAccess(@NotNull String userName, @NotNull String name,
			@NotNull Callable<? extends T> callable) {
		return new SarahReadAccess<T>(userName, name) {
			@Override
			protected void execute() throws Exception {
				setResult(callable.call());
			}
		};
	}

	/** A read access without a result. */
	@NotNull
	public static SarahReadAccess<Void> createSarahReadAccess(@NotNull String userName, @NotNull String name,
			@NotNull DatabaseAccess.Executable executable) {
		return new SarahReadAccess<Void>(userName, name) {
			@Override
			protected void execute() throws Exception {
				executable.execute();
			}
		};
	}
}
