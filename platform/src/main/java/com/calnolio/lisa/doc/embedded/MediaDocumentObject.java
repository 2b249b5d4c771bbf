package com.calnolio.lisa.doc.embedded;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * An object embedded in a media document (image, symbol, ...), identified within its document
 * by an object id.
 */
public abstract class MediaDocumentObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private int objectID;

	protected MediaDocumentObject(int objectID) {
		this.objectID = objectID;
	}

	public int getObjectID() {
		return objectID;
	}

	/** Whether the object was changed on the client since it was loaded (and must be stored anew); false by default. */
	public boolean hasChanged() {
		return false;
	}

	/** A deep copy of the object (by serialization) under the given object ID. */
	@NotNull
	public MediaDocumentObject createCopy(int newObjectID) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(this);
			}
			MediaDocumentObject copy;
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
				copy = (MediaDocumentObject) in.readObject();
			}
			copy.objectID = newObjectID;
			return copy;
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("can't copy " + this, e);
		}
	}
}
