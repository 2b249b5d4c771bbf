package com.calnolio.sarah.server.update;

import com.calnolio.lisa.web.shared.LNAuthenticateException;

/**
 * Knows whether the server is blocked, e.g. while an update runs; requests that need the
 * databases are refused meanwhile.
 */
public final class DurationPredictionManager {

	private static volatile boolean serverBlocked;

	private DurationPredictionManager() {
	}

	public static void setServerBlocked(boolean blocked) {
		serverBlocked = blocked;
	}

	public static boolean isServerBlocked() {
		return serverBlocked;
	}

	/**
	 * @throws LNAuthenticateException of type SERVER_BLOCKED while the server is blocked
	 */
	public static void checkServerBlockedAndThrowException() throws LNAuthenticateException {
		if (serverBlocked) {
			throw new LNAuthenticateException(LNAuthenticateException.ErrorType.SERVER_BLOCKED);
		}
	}
}
