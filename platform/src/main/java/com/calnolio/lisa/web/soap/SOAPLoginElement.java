package com.calnolio.lisa.web.soap;

import com.calnolio.lisa.web.shared.AdminCredentials;
import com.calnolio.lisa.web.shared.Credentials;
import com.calnolio.lisa.web.shared.DatabaseCredentials;
import com.calnolio.lisa.web.shared.LNAuthenticateException;
import com.calnolio.lisa.web.shared.SessionHandlingType;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import ln.base_data.text.Name;
import ln.imdb.string.ModelKey;
import ln.imdb.string.WrongCharacterException;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The login element of a SOAP call: the user with password and, for a user of a model, the model
 * ("database"); without a model the login is one of the server administrator. It also names the
 * realm and function of the call, for error answers.
 */
public class SOAPLoginElement {

	@NotNull
	private final LNElement element;

	public SOAPLoginElement(@NotNull LNElement element) {
		this.element = element;
	}

	@Nullable
	public String getRealm() {
		return element.getAttribute(WebServiceRequest.REALM_ATTRIBUTE);
	}

	@Nullable
	public String getFunction() {
		return element.getAttribute(WebServiceRequest.FUNCTION_ATTRIBUTE);
	}

	/**
	 * The credentials of the login. An administrator login carries the password hashed with the
	 * administrator salt. A model user's login keeps the password for the check by the user's own
	 * authentication, which knows the user's salt (given by the second function to those who need
	 * it, e.g. for hashing the password themselves).
	 *
	 * @throws LNAuthenticateException if the login names no user
	 */
	@NotNull
	public Credentials generateCredentials(@NotNull Supplier<String> adminSaltProvider,
			@NotNull BiFunction<ModelKey, Name, String> userSaltProvider) throws WrongCharacterException, LNAuthenticateException {
		String user = element.getAttribute("user");
		if (user == null || user.isEmpty()) {
			throw new LNAuthenticateException(LNAuthenticateException.ErrorType.USER_NAME_MISSING);
		}
		Name userName = Name.valueOf(user);
		String password = element.getAttribute("password");
		String database = element.getAttribute("database");
		if (database != null && !database.isEmpty()) {
			return new DatabaseCredentials(new ModelKey(database), userName, password == null ? "" : password,
					SessionHandlingType.ABORT);
		}
		return new AdminCredentials(userName, hash(adminSaltProvider.get(), password == null ? "" : password));
	}

	/**
	 * Base64 of the SHA-256 of salt and password.
	 */
	@NotNull
	public static String hash(@Nullable String salt, @NotNull String password) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update((salt == null ? "" : salt).getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(digest.digest(password.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		// the password is never printed
		return "SOAPLoginElement{" + element.getAttribute("user") + "@" + element.getAttribute("database") + "}";
	}
}
