package com.calnolio.lisa.web.shared;

import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;

/**
 * A login of the server administrator, by the salted hash of the administrator password.
 */
public class AdminCredentials extends Credentials {

	@NotNull
	private final String passwordHash;

	public AdminCredentials(@NotNull Name userName, @NotNull String passwordHash) {
		super(userName);
		this.passwordHash = passwordHash;
	}

	@NotNull
	public String getPasswordHash() {
		return passwordHash;
	}

	@Override
	public String toString() {
		return "AdminCredentials{" + getUserName() + "}";
	}
}
