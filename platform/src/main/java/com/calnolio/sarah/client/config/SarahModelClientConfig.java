package com.calnolio.sarah.client.config;

import com.calnolio.lisa.web.shared.HTTPHost;

import java.util.Objects;

import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;

/**
 * How this client is connected: the server, the model, the login token and how the client was
 * started. Installed once the login succeeded.
 */
public final class SarahModelClientConfig {

	/** How the client was started. */
	public enum LoginStartState {
		/** Started by the system (e.g. from a link or the start menu) with the stored login. */
		SYSTEM,
		/** Started with a login the user entered. */
		USER
	}

	private static volatile SarahModelClientConfig instance;

	@NotNull
	private final HTTPHost httpHost;
	@NotNull
	private final ModelKey modelKey;
	@NotNull
	private final ClientTokenProvider tokenProvider;
	@NotNull
	private final LoginStartState startState;

	public SarahModelClientConfig(@NotNull HTTPHost httpHost, @NotNull ModelKey modelKey, @NotNull ClientTokenProvider tokenProvider,
			@NotNull LoginStartState startState) {
		this.httpHost = Objects.requireNonNull(httpHost);
		this.modelKey = Objects.requireNonNull(modelKey);
		this.tokenProvider = Objects.requireNonNull(tokenProvider);
		this.startState = Objects.requireNonNull(startState);
	}

	public static void install(@NotNull SarahModelClientConfig config) {
		instance = Objects.requireNonNull(config);
	}

	@NotNull
	public static SarahModelClientConfig getInstance() {
		SarahModelClientConfig current = instance;
		if (current == null) {
			throw new IllegalStateException("the client is not logged in");
		}
		return current;
	}

	@NotNull
	public HTTPHost getHttpHost() {
		return httpHost;
	}

	@NotNull
	public ModelKey getModelKey() {
		return modelKey;
	}

	@NotNull
	public ClientTokenProvider tokenProvider() {
		return tokenProvider;
	}

	@NotNull
	public LoginStartState getStartState() {
		return startState;
	}
}
