/*
 * Signals a failed authentication with an ErrorType and a message held as Data; the Throwable
 * message is the String form of that Data. A message comes one of three ways: the fixed text for
 * the type, a caller's Data with an explicit type, or a caller's Data with a type named by a
 * string code. The static factories cover the common types.
 */
package com.calnolio.lisa.web.shared;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A request could not be authenticated; the error type tells why.
 */
public class LNAuthenticateException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The constant names double as error codes, because typeOf matches a code against name()
	 * exactly; renaming a constant changes which codes are recognised.
	 */
	public enum ErrorType {
		INVALID_USER_OR_PASSWORD,
		USER_NAME_MISSING,
		ACCESS_DENIED,
		INVALID_AUTHENTICATION_METHOD,
		UNSUPPORTED_NTLM_METHOD,
		INVALID_URL,
		WRONG_CHARACTER,
		SERVER_BLOCKED,
		TECHNICAL_ERROR
	}

	private final ErrorType errorType;
	private final Data messageData;

	/**
	 * An exception of the type, with the type's message.
	 */
	public LNAuthenticateException(@NotNull ErrorType errorType) {
		// Uses the type's default message and no cause.
		this(errorType, messageOf(errorType), null);
	}

	@NotNull
	private static Data messageOf(@NotNull ErrorType errorType) {
		// INVALID_URL, WRONG_CHARACTER and TECHNICAL_ERROR have no fixed text and fall to the
		// default, which uses the constant's name, e.g. "TECHNICAL_ERROR".
		switch (errorType) {
			case INVALID_USER_OR_PASSWORD:
				return UIText.DE("Benutzername oder Passwort ist ungültig.");
			case USER_NAME_MISSING:
				return UIText.DE("Es wurde kein Benutzername angegeben.");
			case ACCESS_DENIED:
				return UIText.DE("Der Zugriff wurde verweigert.");
			case INVALID_AUTHENTICATION_METHOD:
				return UIText.DE("Dieser Benutzer kann sich auf diesem Weg nicht anmelden.");
			case UNSUPPORTED_NTLM_METHOD:
				return UIText.DE("Die Anmeldung über NTLM wird nicht unterstützt.");
			case SERVER_BLOCKED:
				return UIText.DE("Der Server ist zurzeit gesperrt.");
			default:
				return Text.valueOf(errorType.name());
		}
	}

	public LNAuthenticateException(@NotNull ErrorType errorType, @NotNull Data messageData, @Nullable Throwable cause) {
		// The Data's string form becomes the Throwable message, so getMessage and logs show it,
		// while getMessageData returns the Data itself.
		super(String.valueOf(messageData), cause);
		this.errorType = errorType;
		this.messageData = messageData;
	}

	/**
	 * An exception of the type named by the error code; an unknown or missing code gives a technical error.
	 */
	public LNAuthenticateException(@NotNull Data messageData, @Nullable String errorCode) {
		this(typeOf(errorCode), messageData, null);
	}

	/**
	 * Matching is case-sensitive: "ACCESS_DENIED" gives ACCESS_DENIED, while "access_denied", null
	 * or an unknown code gives TECHNICAL_ERROR.
	 */
	private static ErrorType typeOf(@Nullable String errorCode) {
		for (ErrorType type : ErrorType.values()) {
			if (type.name().equals(errorCode)) {
				return type;
			}
		}
		return ErrorType.TECHNICAL_ERROR;
	}

	@NotNull
	public static LNAuthenticateException createInvalidUserOrPassword() {
		return new LNAuthenticateException(ErrorType.INVALID_USER_OR_PASSWORD);
	}

	@NotNull
	public static LNAuthenticateException createAccessDenied(@NotNull Data message) {
		return new LNAuthenticateException(ErrorType.ACCESS_DENIED, message, null);
	}

	@NotNull
	public static LNAuthenticateException createTechnicalError(@NotNull Data message, @Nullable Throwable cause) {
		return new LNAuthenticateException(ErrorType.TECHNICAL_ERROR, message, cause);
	}

	@NotNull
	public static LNAuthenticateException createTechnicalError(@NotNull Data message) {
		return new LNAuthenticateException(ErrorType.TECHNICAL_ERROR, message, null);
	}

	/** The requested URL doesn't match the pattern the service expects. */
	@NotNull
	public static LNAuthenticateException createInvalidURL(@Nullable String expectedPattern, @Nullable Throwable cause) {
		// A null pattern gives the text "invalid URL, expected: null".
		return new LNAuthenticateException(ErrorType.INVALID_URL,
				Text.valueOf("invalid URL, expected: " + expectedPattern), cause);
	}

	@NotNull
	public static LNAuthenticateException createWrongCharacter(@NotNull Throwable cause) {
		// A cause without a message gives the text "null" through String.valueOf instead of
		// failing.
		return new LNAuthenticateException(ErrorType.WRONG_CHARACTER, Text.valueOf(String.valueOf(cause.getMessage())), cause);
	}

	@NotNull
	public ErrorType getErrorType() {
		return errorType;
	}

	@NotNull
	public Data getMessageData() {
		return messageData;
	}
}
