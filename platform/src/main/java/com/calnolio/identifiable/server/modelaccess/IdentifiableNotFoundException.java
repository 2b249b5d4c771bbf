package com.calnolio.identifiable.server.modelaccess;

import ln.base_data.exception.LNCheckedException;
import ln.base_data.text.Text;

/**
 * No object with the given object id exists.
 */
public class IdentifiableNotFoundException extends LNCheckedException {

	private static final long serialVersionUID = 1L;

	private final long objectID;

	public IdentifiableNotFoundException(long objectID) {
		super(Text.safeValueOf("no object with id " + objectID));
		this.objectID = objectID;
	}

	public long getObjectID() {
		return objectID;
	}

	/** This exception wrapped into an unchecked one, for callers that expect the object to exist. */
	public RuntimeException getRuntimeException() {
		return new IllegalStateException(getMessage(), this);
	}
}
