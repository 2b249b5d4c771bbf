package com.calnolio.lisa.doc;

import com.calnolio.lisa.doc.html.MediaDocument;

/**
 * An element with a description document.
 */
public interface MediaDocumentProvider {

	MediaDocument getMediaDocument();
}
