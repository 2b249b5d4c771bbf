package ln.base_util;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Splits a string at every occurrence of a separator string. Unlike java.util.StringTokenizer the
 * separator is a whole string and empty tokens between two separators are kept.
 */
public final class LNStringTokenizer {

	private final List<String> tokens = new ArrayList<>();
	private final String separator;
	private int position;

	/**
	 * An empty string has no tokens.
	 */
	public LNStringTokenizer(@NotNull String text, @NotNull String separator) {
		if (separator.isEmpty()) {
			throw new IllegalArgumentException("empty separator");
		}
		this.separator = separator;
		if (!text.isEmpty()) {
			int start = 0;
			int index;
			while ((index = text.indexOf(separator, start)) >= 0) {
				tokens.add(text.substring(start, index));
				start = index + separator.length();
			}
			tokens.add(text.substring(start));
		}
	}

	public boolean hasMoreTokens() {
		return position < tokens.size();
	}

	/** Null when no token is left: callers read optional trailing values this way. */
	@Nullable
	public String nextToken() {
		if (!hasMoreTokens()) {
			return null;
		}
		return tokens.get(position++);
	}

	/**
	 * The tokens not read yet, joined by the separator; the position stays.
	 */
	@NotNull
	public String getRestString() {
		return String.join(separator, tokens.subList(position, tokens.size()));
	}

	public int countTokens() {
		return tokens.size() - position;
	}

	@NotNull
	public String[] getTokens() {
		return tokens.toArray(new String[0]);
	}
}
