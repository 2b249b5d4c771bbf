package com.calnolio.lisa.doc.html;

import java.io.Serializable;
import java.util.List;

/**
 * A node of a media document: a block or inline content.
 */
public abstract class MediaPart implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The list of direct children a modifying browser may change; null for parts without children. */
	List<MediaPart> modifiableChildren() {
		return null;
	}
}
