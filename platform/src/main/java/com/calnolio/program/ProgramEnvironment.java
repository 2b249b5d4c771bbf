package com.calnolio.program;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * What the client program was started with: the server host (without trailing slash), the
 * execution context on it and the start arguments. Set once at start-up.
 */
public final class ProgramEnvironment {

	private static volatile ProgramEnvironment current;

	@NotNull
	public final String host;
	@NotNull
	public final String executionContext;
	private final List<String> arguments;

	public ProgramEnvironment(@NotNull String host, @NotNull String executionContext, @NotNull List<String> arguments) {
		this.host = host;
		this.executionContext = executionContext;
		this.arguments = List.copyOf(arguments);
	}

	/**
	 * @throws IllegalStateException before {@link #set} was called
	 */
	@NotNull
	public static ProgramEnvironment get() {
		ProgramEnvironment environment = current;
		if (environment == null) {
			throw new IllegalStateException("program environment not set");
		}
		return environment;
	}

	public static void set(@NotNull ProgramEnvironment environment) {
		current = environment;
	}

	@NotNull
	public List<String> getArguments() {
		return arguments;
	}
}
