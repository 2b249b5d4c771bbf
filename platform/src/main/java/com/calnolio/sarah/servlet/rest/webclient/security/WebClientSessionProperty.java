package com.calnolio.sarah.servlet.rest.webclient.security;

import org.jetbrains.annotations.NotNull;

/**
 * A value a web client session keeps under its key, e.g. the user's settings; told when the
 * session ends, so it can store what should outlive the session.
 */
public interface WebClientSessionProperty {

	@NotNull
	String getPropertyKey();

	/**
	 * Called in a write access when the session ends.
	 */
	void sessionDestroyed(@NotNull WebClientSession session);
}
