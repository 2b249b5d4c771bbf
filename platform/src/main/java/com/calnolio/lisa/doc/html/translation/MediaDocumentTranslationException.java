/*
 * Signals an unusable media document translation, such as one whose placeholders differ from its
 * original's.
 */
package com.calnolio.lisa.doc.html.translation;

public class MediaDocumentTranslationException extends Exception {

	private static final long serialVersionUID = 1L;

	public MediaDocumentTranslationException() {
	}

	public MediaDocumentTranslationException(String message) {
		super(message);
	}
}
