package com.calnolio.lisa.doc.html.translation;

import com.calnolio.lisa.doc.embedded.MediaDocumentObject;

/**
 * Gives the translations a media document needs: of its strings and of its embedded objects.
 *
 * @param <T> the kind of source string
 */
public interface MediaDocumentTranslationSupport<T> {

	/** The embedded object of the id for the language, or the untranslated one. */
	TranslationResult<MediaDocumentObject> getTranslatedMediaDocumentObject(int objectID, String languageKey);

	/** The translation of the source string for the language, or the source itself. */
	TranslationResult<T> getTranslation(T sourceString, String languageKey);
}
