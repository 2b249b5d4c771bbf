package com.calnolio.lisa.doc.html.translation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.calnolio.lisa.doc.html.MediaContent;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.MediaPartBrowser;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.locale.UIStringValidater;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Translation of the strings of media documents (help topics).
 */
public class MediaDocumentTranslater {

	/**
	 * The paragraph's text as it is handed to translators: its texts with each '%' doubled, and each
	 * other content (link, object) as a placeholder %1, %2, ... in its order.
	 */
	@NotNull
	public static String getEscapedStringForTranslation(@NotNull ParagraphBlock paragraph) {
		StringBuilder result = new StringBuilder();
		int placeholder = 0;
		for (MediaContent content : paragraph.getContentChildren()) {
			if (content instanceof TextContent) {
				result.append(((TextContent) content).getText().replace("%", "%%"));
			} else {
				result.append('%').append(++placeholder);
			}
		}
		return result.toString();
	}

	/** How completely the strings of a document were translated. */
	public enum TranslationState {
		ALL, PARTIAL, NONE
	}

	/** The strings of the paragraph handed to translators: its escaped text, none for a paragraph without text. */
	@NotNull
	public static Set<String> readStrings(@NotNull ParagraphBlock paragraph) {
		for (MediaContent content : paragraph.getContentChildren()) {
			if (content instanceof TextContent && !((TextContent) content).getText().isBlank()) {
				return Set.of(getEscapedStringForTranslation(paragraph));
			}
		}
		return Set.of();
	}

	/**
	 * Translates the paragraphs of the document in place: each one whose string has a translation gets the
	 * translated text, with its inline parts (links, objects) put back at their placeholders.
	 *
	 * @return ALL where every string was translated (also where there are none), NONE where none was
	 * @throws MediaDocumentTranslationException if a translation lacks placeholders of its original
	 */
	@NotNull
	public static TranslationState translate(@NotNull MediaDocument document, @NotNull MediaDocumentTranslationSupport<String> support,
			@NotNull String languageKey) throws MediaDocumentTranslationException {
		List<ParagraphBlock> paragraphs = new ArrayList<>();
		document.browse(path -> {
			if (path.getLast() instanceof ParagraphBlock) {
				paragraphs.add((ParagraphBlock) path.getLast());
				return MediaPartBrowser.SKIP_CHILDREN;
			}
			return MediaPartBrowser.CONTINUE;
		});
		int strings = 0;
		int translated = 0;
		for (ParagraphBlock paragraph : paragraphs) {
			for (String original : readStrings(paragraph)) {
				strings++;
				TranslationResult<String> result = support.getTranslation(original, languageKey);
				if (result.isTranslatedSuccessfully()) {
					validate(original, result.getTranslation());
					paragraph.setContents(fillIn(result.getTranslation(), paragraph));
					translated++;
				}
			}
		}
		if (translated == strings) {
			return TranslationState.ALL;
		}
		return translated == 0 ? TranslationState.NONE : TranslationState.PARTIAL;
	}

	/** The contents of the translated text: its texts (with "%%" as '%') and the paragraph's inline parts at %1, %2, ... */
	private static List<MediaContent> fillIn(String translation, ParagraphBlock paragraph) {
		List<MediaContent> inline = new ArrayList<>();
		String styleID = null;
		for (MediaContent content : paragraph.getContentChildren()) {
			if (!(content instanceof TextContent)) {
				inline.add(content);
			} else if (styleID == null) {
				styleID = ((TextContent) content).getStyleID();
			}
		}
		List<MediaContent> result = new ArrayList<>();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < translation.length(); i++) {
			char c = translation.charAt(i);
			if (c == '%' && i + 1 < translation.length() && translation.charAt(i + 1) == '%') {
				text.append('%');
				i++;
			} else if (c == '%' && i + 1 < translation.length() && Character.isDigit(translation.charAt(i + 1))) {
				int end = i + 2;
				while (end < translation.length() && Character.isDigit(translation.charAt(end))
						&& Integer.parseInt(translation.substring(i + 1, end + 1)) <= inline.size()) {
					end++;
				}
				int index = Integer.parseInt(translation.substring(i + 1, end)) - 1;
				if (text.length() > 0) {
					result.add(new TextContent(text.toString(), styleID));
					text.setLength(0);
				}
				if (index >= 0 && index < inline.size()) {
					result.add(inline.get(index));
				}
				i = end - 1;
			} else {
				text.append(c);
			}
		}
		if (text.length() > 0) {
			result.add(new TextContent(text.toString(), styleID));
		}
		return result;
	}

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
