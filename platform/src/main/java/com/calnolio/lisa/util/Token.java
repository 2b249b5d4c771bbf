package com.calnolio.lisa.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A keyword with all its spellings (languages, abbreviations). Matching ignores surrounding
 * blanks and, unless the token was made case-sensitive, case.
 */
public final class Token implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String[] originalTokens;
	/** Per spelling: whether case is ignored when matching it. */
	private final boolean[] ignoreCase;

	/** A token without spellings: it matches no text. */
	public Token() {
		this.originalTokens = new String[0];
		this.ignoreCase = new boolean[0];
	}

	public Token(@NotNull String... spellings) {
		this(true, spellings);
	}

	public Token(boolean ignoreCase, @NotNull String... spellings) {
		if (spellings.length == 0) {
			throw new IllegalArgumentException("a token needs a spelling");
		}
		this.originalTokens = spellings.clone();
		this.ignoreCase = new boolean[spellings.length];
		Arrays.fill(this.ignoreCase, ignoreCase);
	}

	/** All spellings of the given tokens, in order, each matched as in its token. */
	public Token(@NotNull Token... parts) {
		List<String> all = new ArrayList<>();
		List<Boolean> cases = new ArrayList<>();
		for (Token part : parts) {
			for (int i = 0; i < part.originalTokens.length; i++) {
				all.add(part.originalTokens[i]);
				cases.add(part.ignoreCase[i]);
			}
		}
		if (all.isEmpty()) {
			throw new IllegalArgumentException("a token needs a spelling");
		}
		this.originalTokens = all.toArray(new String[0]);
		this.ignoreCase = new boolean[cases.size()];
		for (int i = 0; i < cases.size(); i++) {
			this.ignoreCase[i] = cases.get(i);
		}
	}

	/**
	 * The text prepared for comparing with tokens: trimmed, non-breaking spaces as spaces, runs
	 * of white space as one space; null gives "".
	 */
	@NotNull
	public static String enhance(@Nullable String text) {
		if (text == null) {
			return "";
		}
		return text.replace('\u00A0', ' ').trim().replaceAll("\\s+", " ");
	}

	/** The spellings as given. */
	@NotNull
	public String[] getOriginalTokens() {
		return originalTokens.clone();
	}

	/** Whether the text is one of the spellings. */
	public boolean contains(@Nullable String text) {
		if (text == null) {
			return false;
		}
		String t = text.trim();
		for (int i = 0; i < originalTokens.length; i++) {
			if (ignoreCase[i] ? originalTokens[i].equalsIgnoreCase(t) : originalTokens[i].equals(t)) {
				return true;
			}
		}
		return false;
	}

	/** Whether the text starts with one of the spellings. */
	public boolean isStartOf(@Nullable String text) {
		if (text == null) {
			return false;
		}
		String t = text.trim();
		for (int i = 0; i < originalTokens.length; i++) {
			String s = originalTokens[i];
			if (t.regionMatches(ignoreCase[i], 0, s, 0, s.length())) {
				return true;
			}
		}
		return false;
	}

	/** The first spelling; "" for a token without spellings. */
	@Override
	public String toString() {
		return originalTokens.length == 0 ? "" : originalTokens[0];
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Token && Arrays.equals(originalTokens, ((Token) o).originalTokens)
				&& Arrays.equals(ignoreCase, ((Token) o).ignoreCase);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(originalTokens);
	}
}
