package com.calnolio.sarah.server.session;

import java.util.Objects;
import java.util.UUID;

import com.calnolio.permission.SecurityManager;
import com.calnolio.user.shared.misc.SessionUser;

import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the server sessions: a random session id, the model, the user and the security manager
 * that decides the user's permissions.
 */
public abstract class AbstractSession implements Session {

	@NotNull
	private final String sessionID;
	@NotNull
	private final ModelKey modelKey;
	@NotNull
	private final SessionUser sessionUser;
	@NotNull
	private final SecurityManager securityManager;

	protected AbstractSession(@NotNull ModelKey modelKey, @NotNull SessionUser sessionUser, @NotNull SecurityManager securityManager) {
		this.sessionID = UUID.randomUUID().toString();
		this.modelKey = Objects.requireNonNull(modelKey, "modelKey");
		this.sessionUser = Objects.requireNonNull(sessionUser, "sessionUser");
		this.securityManager = Objects.requireNonNull(securityManager, "securityManager");
	}

	@NotNull
	@Override
	public String getSessionID() {
		return sessionID;
	}

	@NotNull
	@Override
	public ModelKey getModelKey() {
		return modelKey;
	}

	@NotNull
	@Override
	public SessionUser getSessionUser() {
		return sessionUser;
	}

	/**
	 * The security manager deciding the permissions of the session's user.
	 */
	@NotNull
	public SecurityManager getSecurityManager() {
		return securityManager;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + sessionID + ", " + modelKey + "]";
	}
}
