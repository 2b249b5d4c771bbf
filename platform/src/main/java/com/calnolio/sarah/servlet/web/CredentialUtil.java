package com.calnolio.sarah.servlet.web;

import com.calnolio.lisa.web.shared.Credentials;
import com.calnolio.lisa.web.shared.DatabaseCredentials;
import com.calnolio.lisa.web.shared.LNAuthenticateException;
import com.calnolio.lisa.web.shared.SessionCredentials;
import com.calnolio.lisa.web.shared.SessionHandlingType;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import ln.base_data.text.Name;
import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;

/**
 * Builds the credentials of HTTP requests from session IDs and Authorization headers.
 */
public final class CredentialUtil {

	private static final String BASIC = "Basic ";

	private CredentialUtil() {
	}

	@NotNull
	public static Credentials generateFromSessionString(@NotNull String sessionID) {
		return new SessionCredentials(sessionID);
	}

	/**
	 * The credentials of a Basic Authorization header ("Basic " and the Base64 of user:password, or
	 * the Base64 alone, as the client's app licence loader sends it) for a user of the model.
	 *
	 * @throws LNAuthenticateException if the header is not a well-formed Basic authorization
	 */
	@NotNull
	public static Credentials generateFromAuthorizationString(@NotNull String authorization, @NotNull ModelKey modelKey,
			@NotNull SessionHandlingType sessionHandlingType) throws LNAuthenticateException {
		String encoded = authorization.regionMatches(true, 0, BASIC, 0, BASIC.length()) ? authorization.substring(BASIC.length()) : authorization;
		String decoded;
		try {
			decoded = new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw LNAuthenticateException.createInvalidUserOrPassword();
		}
		int colon = decoded.indexOf(':');
		if (colon <= 0) {
			throw new LNAuthenticateException(LNAuthenticateException.ErrorType.USER_NAME_MISSING);
		}
		return new DatabaseCredentials(modelKey, Name.valueOf(decoded.substring(0, colon)), decoded.substring(colon + 1),
				sessionHandlingType);
	}

	/**
	 * The salt of a user of a model, for clients hashing the user's password: derived from model
	 * and user, so it is the same on every call.
	 */
	@NotNull
	public static String getSaltOfUser(@NotNull ModelKey modelKey, @NotNull Name userName) {
		return modelKey + "/" + userName.stringValue().toLowerCase();
	}
}
