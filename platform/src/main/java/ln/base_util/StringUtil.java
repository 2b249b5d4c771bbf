package ln.base_util;

import java.util.Collection;
import java.util.Locale;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Null-safe string helpers.
 */
public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * True for null and "".
	 */
	public static boolean isEmpty(@Nullable String s) {
		return s == null || s.isEmpty();
	}

	public static boolean equalStrings(@Nullable String a, @Nullable String b) {
		return Objects.equals(a, b);
	}

	public static boolean equalsIgnoreCase(@Nullable String a, @Nullable String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/**
	 * Every occurrence of search replaced; null text gives null.
	 */
	@Nullable
	public static String replace(@Nullable String text, @NotNull String search, @NotNull String replacement) {
		return text == null || search.isEmpty() ? text : text.replace(search, replacement);
	}

	/**
	 * Every occurrence of search replaced, ignoring case where asked; null text gives null.
	 */
	@Nullable
	public static String replace(@Nullable String text, @NotNull String search, @NotNull String replacement, boolean ignoreCase) {
		if (!ignoreCase) {
			return replace(text, search, replacement);
		}
		return text == null || search.isEmpty() ? text
				: java.util.regex.Pattern.compile(java.util.regex.Pattern.quote(search), java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE)
						.matcher(text).replaceAll(java.util.regex.Matcher.quoteReplacement(replacement));
	}

	/**
	 * Every character of searchChars replaced by the character at the same place in
	 * replaceChars, or removed where replaceChars is shorter.
	 */
	@Nullable
	public static String replaceChars(@Nullable String text, @NotNull String searchChars, @NotNull String replaceChars) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			int i = searchChars.indexOf(c);
			if (i < 0) {
				sb.append(c);
			} else if (i < replaceChars.length()) {
				sb.append(replaceChars.charAt(i));
			}
		}
		return sb.toString();
	}

	/**
	 * Every occurrence of part removed.
	 */
	@Nullable
	public static String remove(@Nullable String text, @NotNull String part) {
		return replace(text, part, "");
	}

	/**
	 * Trimmed; null where nothing is left.
	 */
	@Nullable
	public static String trimToNull(@Nullable String s) {
		if (s == null) {
			return null;
		}
		String trimmed = s.trim();
		return trimmed.isEmpty() ? null : trimmed;
	}

	/**
	 * Trimmed; "" for null.
	 */
	@NotNull
	public static String trimToZeroLength(@Nullable String s) {
		return s == null ? "" : s.trim();
	}

	/**
	 * Trailing blanks removed from each line and empty lines removed from the end; "" for null.
	 */
	@NotNull
	public static String trimAndRemoveLastEmptyLines(@Nullable String s) {
		if (s == null) {
			return "";
		}
		String[] lines = s.split("\r?\n", -1);
		StringBuilder sb = new StringBuilder();
		for (String line : lines) {
			sb.append(line.stripTrailing()).append('\n');
		}
		int end = sb.length();
		while (end > 0 && Character.isWhitespace(sb.charAt(end - 1))) {
			end--;
		}
		return sb.substring(0, end).trim().isEmpty() ? "" : sb.substring(0, end).stripLeading();
	}

	/**
	 * The name as it is compared in a search: trimmed, lower case, inner runs of blanks made one
	 * blank; "" for null.
	 */
	@NotNull
	public static String enhanceNameForSearch(@Nullable String name) {
		return name == null ? "" : name.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
	}

	/**
	 * True for a character that shows as a glyph (letters, digits, punctuation, symbols, blank).
	 */
	public static boolean isViewableChar(char c) {
		if (Character.isISOControl(c) || c == Character.MAX_VALUE) {
			return false;
		}
		int type = Character.getType(c);
		return type != Character.UNASSIGNED && type != Character.FORMAT && type != Character.SURROGATE && type != Character.PRIVATE_USE;
	}

	@NotNull
	public static String transformStringListToString(@NotNull Collection<String> values, @NotNull String separator) {
		return String.join(separator, values);
	}

	/**
	 * The name itself if it isn't taken, else the name with the first free " (n)" (n from 2) added.
	 */
	@NotNull
	public static String createUniqueName(@NotNull Collection<String> existingNames, @NotNull String name) {
		if (!existingNames.contains(name)) {
			return name;
		}
		for (int n = 2; ; n++) {
			String candidate = name + " (" + n + ")";
			if (!existingNames.contains(candidate)) {
				return candidate;
			}
		}
	}
}
