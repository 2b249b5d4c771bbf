package com.calnolio.sarah.server.session;

import com.calnolio.user.shared.misc.SessionUser;

import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;

/**
 * A session of a user with the server, working on one model.
 */
public interface Session {

	@NotNull
	String getSessionID();

	@NotNull
	ModelKey getModelKey();

	@NotNull
	SessionUser getSessionUser();

	/**
	 * The security manager deciding the permissions of the session's user.
	 */
	@NotNull
	com.calnolio.permission.SecurityManager getSecurityManager();
}
