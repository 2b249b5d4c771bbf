package com.calnolio.sarah.server.modelaccess;

import java.util.concurrent.Callable;

import ln.imdb.DatabaseAccess;

import org.jetbrains.annotations.NotNull;

/**
 * A read access to a model on behalf of a user; its name tells what it does (for logs).
 */
public abstract class SarahReadAccess extends DatabaseAccess {

	private final String userName;

	public SarahReadAccess(@NotNull String userName, @NotNull String name) {
		super(name);
		this.userName = userName;
	}

	@NotNull
	public String getUserName() {
		return userName;
	}

	/** A read access whose result is what the callable returns. */
	@NotNull
	public static SarahReadAccess createSarahReadAccess(@NotNull String userName, @NotNull String name,
			@NotNull Callable<Object> callable) {
		return new SarahReadAccess(userName, name) {
			@Override
			protected void execute() throws Exception {
				setResult(callable.call());
			}
		};
	}
}
