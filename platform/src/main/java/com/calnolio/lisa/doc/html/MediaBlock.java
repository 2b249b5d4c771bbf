package com.calnolio.lisa.doc.html;

/**
 * A block of a media document (paragraph, list, table, ...).
 */
public abstract class MediaBlock extends MediaPart {

	private static final long serialVersionUID = 1L;
}
