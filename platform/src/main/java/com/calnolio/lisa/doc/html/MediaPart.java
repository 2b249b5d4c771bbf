package com.calnolio.lisa.doc.html;

import java.io.Serializable;

/**
 * A node of a media document: a block or inline content.
 */
public abstract class MediaPart implements Serializable {

	private static final long serialVersionUID = 1L;
}
