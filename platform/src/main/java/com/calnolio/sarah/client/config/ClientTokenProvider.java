package com.calnolio.sarah.client.config;

import java.util.Optional;
import java.util.prefs.Preferences;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the login token of external authentication (single sign-on) in the user's preferences,
 * under the model it belongs to.
 */
public final class ClientTokenProvider {

	private static final String TOKEN = "token";

	@NotNull
	private final Preferences preferences;
	private final boolean canBeDisabled;
	private final boolean revocable;

	/**
	 * @param storeKey names the place the token is kept, e.g. the server and model
	 * @param canBeDisabled whether the user may switch single sign-on off
	 * @param revocable whether the server can revoke issued tokens
	 */
	public ClientTokenProvider(@NotNull String storeKey, boolean canBeDisabled, boolean revocable) {
		this.preferences = Preferences.userNodeForPackage(ClientTokenProvider.class).node(Integer.toHexString(storeKey.hashCode()));
		this.canBeDisabled = canBeDisabled;
		this.revocable = revocable;
	}

	@NotNull
	public Optional<String> token() {
		return Optional.ofNullable(preferences.get(TOKEN, null));
	}

	public void setToken(@Nullable String token) {
		if (token == null) {
			removeToken();
		} else {
			preferences.put(TOKEN, token);
		}
	}

	/** Forgets the token; the next start asks for the login again. */
	public void removeToken() {
		preferences.remove(TOKEN);
	}

	public boolean tokenCanBeDisabled() {
		return canBeDisabled;
	}

	public boolean tokenRevocable() {
		return revocable;
	}
}
