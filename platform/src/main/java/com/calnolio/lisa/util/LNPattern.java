package com.calnolio.lisa.util;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * A name pattern: '~' stands for any sequence of characters (also none), '?' for one character;
 * '\' takes the next character literally. Everything else must match as it is.
 */
public final class LNPattern {

	@NotNull
	private final String pattern;
	@NotNull
	private final Pattern regex;
	@NotNull
	private final String startingString;

	public LNPattern(@NotNull String pattern) throws IllegalPatternException {
		this.pattern = pattern;
		StringBuilder regexText = new StringBuilder();
		StringBuilder start = new StringBuilder();
		boolean literalPrefix = true;
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == '\\') {
				if (++i >= pattern.length()) {
					throw new IllegalPatternException("pattern '" + pattern + "' ends with an escape character");
				}
				char escaped = pattern.charAt(i);
				regexText.append(Pattern.quote(String.valueOf(escaped)));
				if (literalPrefix) {
					start.append(escaped);
				}
			} else if (c == '~') {
				regexText.append(".*");
				literalPrefix = false;
			} else if (c == '?') {
				regexText.append('.');
				literalPrefix = false;
			} else {
				regexText.append(Pattern.quote(String.valueOf(c)));
				if (literalPrefix) {
					start.append(c);
				}
			}
		}
		this.regex = Pattern.compile(regexText.toString(), Pattern.DOTALL);
		this.startingString = start.toString();
	}

	/**
	 * The text every matching name starts with: the pattern up to its first wildcard.
	 */
	@NotNull
	public String getStartingString() {
		return startingString;
	}

	public boolean matches(@NotNull String name) {
		return regex.matcher(name).matches();
	}

	@Override
	public String toString() {
		return pattern;
	}
}
