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

	/**
	 * Writes line breaks as backslash escapes (r, n; a backslash doubled), so the text fits on one line.
	 */
	@NotNull
	public static String encodeCRLF(@NotNull String text) {
		StringBuilder result = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '\\':
					result.append("\\\\");
					break;
				case '\r':
					result.append("\\r");
					break;
				case '\n':
					result.append("\\n");
					break;
				default:
					result.append(c);
			}
		}
		return result.toString();
	}

	/**
	 * Turns the escapes written by {@link #encodeCRLF(String)} back into line breaks.
	 */
	@NotNull
	public static String decodeCRLF(@NotNull String text) {
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length()) {
				char next = text.charAt(i + 1);
				if (next == 'r' || next == 'n' || next == '\\') {
					result.append(next == 'r' ? '\r' : next == 'n' ? '\n' : '\\');
					i++;
					continue;
				}
			}
			result.append(c);
		}
		return result.toString();
	}

	/**
	 * A CSV field as its value: surrounding blanks and, where asked, surrounding quotes removed, doubled
	 * quotes inside made single.
	 */
	@NotNull
	public static String replaceCharactersForCSV(@NotNull String field, boolean removeQuotes) {
		String value = field.trim();
		if (removeQuotes && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
			value = value.substring(1, value.length() - 1).replace("\"\"", "\"");
		}
		return value;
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
					try {
						int code = name.charAt(1) == 'x' || name.charAt(1) == 'X' ? Integer.parseInt(name.substring(2), 16)
								: Integer.parseInt(name.substring(1));
						replacement = new String(Character.toChars(code));
					} catch (IllegalArgumentException e) {
						replacement = matcher.group();
					}
					break;
			}
			matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/** A writer of the file in the encoding of the local system (the file is created or emptied). */
	@NotNull
	public static java.io.BufferedWriter createFileWriterLocalSystem(@NotNull java.io.File file) throws java.io.IOException {
		return java.nio.file.Files.newBufferedWriter(file.toPath(), java.nio.charset.Charset.defaultCharset());
	}

	/** The line separator of the local system. */
	@NotNull
	public static String getLineSeparator() {
		return System.lineSeparator();
	}
}
