/*
 * Server calls for authentication beyond the login itself, which the framework finds under servlet
 * key 4013.
 */
package com.calnolio.sarah.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Execute;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

/**
 * Authentication beyond the login itself.
 */
@Servlet(4013)
public interface AuthenticationServlet extends PackagedResponseServlet {

	/**
	 * Returns a primitive boolean, so the answer is never null; a failure shows only as a
	 * ServerAccessException.
	 */
	@Execute @MethodKey(40136)
	boolean executeIsExternalAuthenticationPossible() throws ServerAccessException;

	/**
	 * Revokes the given token on the server and returns nothing.
	 */
	@Execute @MethodKey(40137)
	void executeRevokeToken(String token) throws ServerAccessException;
}
