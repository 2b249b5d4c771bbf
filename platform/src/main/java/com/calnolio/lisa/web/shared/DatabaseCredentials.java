/*
 * Carries a login to one model: the model key, user name, password and session handling type. All
 * are fixed at construction except the user name, which the Credentials base class holds and lets
 * a caller replace later.
 */
package com.calnolio.lisa.web.shared;

import ln.base_data.text.Name;
import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;

/**
 * A login of a user of a model by user name and password.
 */
public class DatabaseCredentials extends Credentials {

	@NotNull
	private final ModelKey modelKey;
	/**
	 * Kept as given, in plain text, unlike the hash that AdminCredentials holds.
	 */
	@NotNull
	private final String password;
	@NotNull
	private final SessionHandlingType sessionHandlingType;

	public DatabaseCredentials(@NotNull ModelKey modelKey, @NotNull Name userName, @NotNull String password,
			@NotNull SessionHandlingType sessionHandlingType) {
		super(userName);
		this.modelKey = modelKey;
		this.password = password;
		this.sessionHandlingType = sessionHandlingType;
	}

	@NotNull
	public ModelKey getModelKey() {
		return modelKey;
	}

	@NotNull
	public String getPassword() {
		return password;
	}

	@NotNull
	public SessionHandlingType getSessionHandlingType() {
		return sessionHandlingType;
	}

	@Override
	public String toString() {
		// the password is never printed
		return "DatabaseCredentials{" + modelKey + ", " + getUserName() + "}";
	}
}
