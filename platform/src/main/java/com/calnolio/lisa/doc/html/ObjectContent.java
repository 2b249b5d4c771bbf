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

	/**
	 * The object an IMG run of an editor shows; null for other runs. The kind is passed on by
	 * callers and doesn't change the lookup.
	 */
	@org.jetbrains.annotations.Nullable
	public static MediaDocumentObject getObject(@NotNull com.calnolio.lisa.doc.editor.HTMLEditorDocument.HTMLCharacterElement element,
			byte kind) {
		return element.getDocument().getObject(element.getElement());
	}

	@Override
	public String toString() {
		return String.valueOf(mediaDocumentObject);
	}
}
