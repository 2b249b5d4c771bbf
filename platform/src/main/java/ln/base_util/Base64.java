package ln.base_util;

import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

/**
 * Base64 encoding (RFC 4648, standard alphabet with padding) of bytes and of text as UTF-8.
 */
public final class Base64 {

	private Base64() {
	}

	/** The text's UTF-8 bytes in Base64, e.g. for an HTTP basic authorisation. */
	@NotNull
	public static String encode(@NotNull String text) {
		return encode(text.getBytes(StandardCharsets.UTF_8));
	}

	@NotNull
	public static String encode(@NotNull byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	/** The bytes of Base64 text; fails with IllegalArgumentException on text that is no Base64. */
	@NotNull
	public static byte[] decode(@NotNull String text) {
		return java.util.Base64.getDecoder().decode(text.trim());
	}

	/** The text whose UTF-8 bytes the Base64 text holds. */
	@NotNull
	public static String decodeToString(@NotNull String text) {
		return new String(decode(text), StandardCharsets.UTF_8);
	}
}
