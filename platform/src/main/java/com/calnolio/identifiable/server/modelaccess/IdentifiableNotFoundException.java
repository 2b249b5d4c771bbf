package com.calnolio.identifiable.server.modelaccess;

import ln.base_data.Data;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * No object with the given object id exists. Unchecked: callers that look an object up by id
 * usually expect it to exist; those that don't catch it.
 */
public class IdentifiableNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final long objectID;

	public IdentifiableNotFoundException(long objectID) {
		super("no object with id " + objectID);
		this.objectID = objectID;
	}

	/** The message as data shown to the user. */
	@NotNull
	public Data getMessageData() {
		return Text.safeValueOf(getMessage());
	}

	public long getObjectID() {
		return objectID;
	}

	/** This exception wrapped into an unchecked one, for callers that expect the object to exist. */
	public RuntimeException getRuntimeException() {
		return new IllegalStateException(getMessage(), this);
	}
}
