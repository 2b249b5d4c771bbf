package com.calnolio.lisa.doc.html;

/**
 * Inline content of a paragraph (text, link, embedded object).
 */
public abstract class MediaContent extends MediaPart {

	private static final long serialVersionUID = 1L;

	/** The text the content shows. */
	public String getPrintableText() {
		return toString();
	}
}
