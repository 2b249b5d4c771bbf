package com.calnolio.lisa.doc.html.translation;

import java.util.Set;

import com.calnolio.lisa.locale.UIStringValidater;

import org.jetbrains.annotations.Nullable;

/**
 * Translation of the strings of media documents (help topics).
 */
public class MediaDocumentTranslater {

	/**
	 * Checks a translation of a media document string: it must keep the placeholders (%1, ...) of the
	 * original, which stand for the inline parts of the paragraph.
	 */
	public static void validate(@Nullable String original, @Nullable String translation) throws MediaDocumentTranslationException {
		Set<String> expected = UIStringValidater.getPlaceholders(original);
		Set<String> found = UIStringValidater.getPlaceholders(translation);
		if (!expected.equals(found)) {
			throw new MediaDocumentTranslationException("The translation must hold the placeholders " + expected + " of the original, not " + found);
		}
	}
}
