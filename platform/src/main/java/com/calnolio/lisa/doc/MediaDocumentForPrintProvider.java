package com.calnolio.lisa.doc;

import com.calnolio.lisa.doc.html.MediaDocument;

import org.jetbrains.annotations.Nullable;

/**
 * A source whose document is printed in a form of its own (e.g. with content left out on screen).
 */
public interface MediaDocumentForPrintProvider {

	/** The document to print, or null if there is none. */
	@Nullable
	MediaDocument getMediaDocumentForPrinting();
}
