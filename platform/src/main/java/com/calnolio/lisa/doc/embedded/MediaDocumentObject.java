package com.calnolio.lisa.doc.embedded;

import java.io.Serializable;

/**
 * An object embedded in a media document (image, symbol, ...), identified within its document
 * by an object id.
 */
public abstract class MediaDocumentObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int objectID;

	protected MediaDocumentObject(int objectID) {
		this.objectID = objectID;
	}

	public int getObjectID() {
		return objectID;
	}
}
