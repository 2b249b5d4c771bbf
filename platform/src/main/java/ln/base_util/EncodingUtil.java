package ln.base_util;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Text encodings: UTF-8 bytes and HTML character references.
 */
public final class EncodingUtil {

	private static final Pattern REFERENCE = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|amp|lt|gt|quot|apos|nbsp);");

	private EncodingUtil() {
	}

	@NotNull
	public static byte[] toByteArrayUTF8(@NotNull String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	@NotNull
	public static String fromByteArrayUTF8(@NotNull byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** Replaces HTML character references (&amp;amp;, &amp;#228; ...) by the characters. */
	@NotNull
	public static String decodeHTMLEscapeCharacters(@NotNull String text) {
		Matcher matcher = REFERENCE.matcher(text);
		StringBuilder result = new StringBuilder();
		while (matcher.find()) {
			String name = matcher.group(1);
			String replacement;
			switch (name) {
				case "amp":
					replacement = "&";
					break;
				case "lt":
					replacement = "<";
					break;
				case "gt":
					replacement = ">";
					break;
				case "quot":
					replacement = "\"";
					break;
				case "apos":
					replacement = "'";
					break;
				case "nbsp":
					replacement = "\u00a0";
					break;
				default:
					int code = name.charAt(1) == 'x' || name.charAt(1) == 'X' ? Integer.parseInt(name.substring(2), 16)
							: Integer.parseInt(name.substring(1));
					replacement = new String(Character.toChars(code));
					break;
			}
			matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(result);
		return result.toString();
	}
}
