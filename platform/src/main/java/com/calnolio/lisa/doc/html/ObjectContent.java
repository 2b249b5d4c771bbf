package com.calnolio.lisa.doc.html;

import java.util.Objects;

import com.calnolio.lisa.doc.embedded.MediaDocumentObject;

import org.jetbrains.annotations.NotNull;

/**
 * An embedded object (image, symbol, file, ...) as content of a paragraph.
 */
public class ObjectContent extends MediaContent {

	private static final long serialVersionUID = 1L;

	private final MediaDocumentObject mediaDocumentObject;

	public ObjectContent(@NotNull MediaDocumentObject mediaDocumentObject) {
		this.mediaDocumentObject = Objects.requireNonNull(mediaDocumentObject);
	}

	@NotNull
	public MediaDocumentObject getMediaDocumentObject() {
		return mediaDocumentObject;
	}

	@Override
	public String toString() {
		return String.valueOf(mediaDocumentObject);
	}
}
