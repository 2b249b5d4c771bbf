package com.calnolio.lisa.web.shared;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A request of an existing session, given by its ID.
 */
public class SessionCredentials extends Credentials {

	/** The name of the cookie carrying the session ID. */
	public static final String SESSION_COOKIE = "SESSIONID";

	@NotNull
	private final String sessionID;

	public SessionCredentials(@NotNull String sessionID) {
		super(null);
		this.sessionID = sessionID;
	}

	@NotNull
	public String getSessionID() {
		return sessionID;
	}

	/**
	 * The session ID in a Cookie header, or null if the header is missing or has none.
	 */
	@Nullable
	public static String getSessionIDFromCookie(@Nullable String cookieHeader) {
		if (cookieHeader == null) {
			return null;
		}
		for (String cookie : cookieHeader.split(";")) {
			int eq = cookie.indexOf('=');
			if (eq > 0 && cookie.substring(0, eq).trim().equalsIgnoreCase(SESSION_COOKIE)) {
				String value = cookie.substring(eq + 1).trim();
				if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
					value = value.substring(1, value.length() - 1);
				}
				return value.isEmpty() ? null : value;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "SessionCredentials{" + sessionID + "}";
	}
}
