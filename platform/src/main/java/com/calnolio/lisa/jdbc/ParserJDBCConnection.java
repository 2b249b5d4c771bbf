package com.calnolio.lisa.jdbc;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.jetbrains.annotations.Nullable;

/**
 * Encodes connection credentials for the files they are kept in, so they are not stored as plain
 * text. Values without the encoding's marker (written by older versions) are read as they are.
 */
public final class ParserJDBCConnection {

	private static final String MARKER = "b64:";

	private ParserJDBCConnection() {
	}

	/** null stays null. */
	@Nullable
	public static String encode(@Nullable String value) {
		if (value == null) {
			return null;
		}
		return MARKER + Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reverses encode; null stays null.
	 *
	 * @throws IllegalArgumentException if a marked value is not validly encoded
	 */
	@Nullable
	public static String decode(@Nullable String value) {
		if (value == null || !value.startsWith(MARKER)) {
			return value;
		}
		return new String(Base64.getDecoder().decode(value.substring(MARKER.length())), StandardCharsets.UTF_8);
	}
}
