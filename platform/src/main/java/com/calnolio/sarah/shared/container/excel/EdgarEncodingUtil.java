package com.calnolio.sarah.shared.container.excel;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.Nullable;

/**
 * Encoding of the values exchanged with the Edgar (Excel) interface: characters outside printable
 * ASCII, and the escape character '%', are written as "%XX" escapes of their UTF-8 bytes.
 */
public final class EdgarEncodingUtil {

	private EdgarEncodingUtil() {
	}

	/**
	 * Encodes the text (null stays null).
	 */
	@Nullable
	public static String encodeUTF8(@Nullable String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xFF;
			if (c >= 0x20 && c < 0x7F && c != '%') {
				sb.append((char) c);
			}
			else {
				sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
						.append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
			}
		}
		return sb.toString();
	}

	/**
	 * Decodes a text written by {@link #encodeUTF8(String)} (null stays null). A '%' not followed
	 * by two hex digits is kept as it is.
	 */
	@Nullable
	public static String decodeUTF8(@Nullable String text) {
		if (text == null || text.indexOf('%') < 0) {
			return text;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c == '%' && i + 2 < text.length()
					&& Character.digit(text.charAt(i + 1), 16) >= 0 && Character.digit(text.charAt(i + 2), 16) >= 0) {
				bytes.write(Character.digit(text.charAt(i + 1), 16) << 4 | Character.digit(text.charAt(i + 2), 16));
				i += 3;
			}
			else {
				byte[] chunk = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
				bytes.write(chunk, 0, chunk.length);
				i++;
			}
		}
		return bytes.toString(StandardCharsets.UTF_8);
	}
}
