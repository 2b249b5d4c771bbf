package com.calnolio.sarah.server.config;

import com.calnolio.lisa.web.shared.AdminCredentials;

import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The server administrator's login: the salt and the salted hash of the administrator password,
 * as configured when the server starts. Without a configured administrator every administrator
 * login is refused.
 */
public final class AdministratorManager {

	private static final AdministratorManager INSTANCE = new AdministratorManager();

	@Nullable
	private volatile String salt;
	@Nullable
	private volatile String passwordHash;

	private AdministratorManager() {
	}

	@NotNull
	public static AdministratorManager getInstance() {
		return INSTANCE;
	}

	public void configure(@NotNull String salt, @NotNull String passwordHash) {
		this.salt = salt;
		this.passwordHash = passwordHash;
	}

	/**
	 * The salt administrator passwords are hashed with; "" while no administrator is configured.
	 */
	@NotNull
	public String getSalt() {
		String s = salt;
		return s == null ? "" : s;
	}

	/**
	 * Whether the credentials carry the administrator password.
	 */
	public boolean isValid(@NotNull AdminCredentials credentials) {
		String expected = passwordHash;
		return expected != null && MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
				credentials.getPasswordHash().getBytes(StandardCharsets.UTF_8));
	}
}
