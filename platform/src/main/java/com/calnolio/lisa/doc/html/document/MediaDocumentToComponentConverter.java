package com.calnolio.lisa.doc.html.document;

import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;

import org.jetbrains.annotations.NotNull;

/**
 * Puts media blocks (e.g. the reasons why an element cannot be deleted) together into one
 * document that a client can show as a component.
 */
public final class MediaDocumentToComponentConverter {

	private MediaDocumentToComponentConverter() {
	}

	/**
	 * One document holding the given blocks in order; elements that are not media blocks are
	 * added as text paragraphs.
	 */
	@NotNull
	public static MediaDocument convert(@NotNull Iterable<?> blocks) {
		MediaDocument document = new MediaDocument();
		for (Object block : blocks) {
			if (block instanceof MediaBlock mediaBlock) {
				document.addBlock(mediaBlock);
			}
			else if (block instanceof MediaDocument other) {
				other.getBlockChildren().forEach(document::addBlock);
			}
			else if (block != null) {
				MediaDocument.fromString(block.toString(), true).getBlockChildren().forEach(document::addBlock);
			}
		}
		return document;
	}
}
