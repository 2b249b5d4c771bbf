package com.calnolio.lisa.locale;

import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ln.imdb.string.WrongCharacterException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Checks a translation of a UI string: it must keep the placeholders (%1, %2, ...) of the original.
 */
public final class UIStringValidater {

	private static final Pattern PLACEHOLDER = Pattern.compile("%\\d+");

	private UIStringValidater() {
	}

	/** The placeholders the text holds, each once. */
	@NotNull
	public static Set<String> getPlaceholders(@Nullable String text) {
		Set<String> placeholders = new TreeSet<>();
		if (text != null) {
			Matcher matcher = PLACEHOLDER.matcher(text);
			while (matcher.find()) {
				placeholders.add(matcher.group());
			}
		}
		return placeholders;
	}

	/** @throws WrongCharacterException if the translation lacks a placeholder of the original or adds one */
	public static void validateTranslation(@Nullable String original, @Nullable String translation) throws WrongCharacterException {
		Set<String> expected = getPlaceholders(original);
		Set<String> found = getPlaceholders(translation);
		if (!expected.equals(found)) {
			throw new WrongCharacterException("The translation must hold the placeholders " + expected + " of the original, not " + found);
		}
	}
}
