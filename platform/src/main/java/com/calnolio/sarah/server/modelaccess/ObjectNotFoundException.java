package com.calnolio.sarah.server.modelaccess;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * A model object that was asked for does not exist (or is not of the kind asked for).
 */
public class ObjectNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	private final Data messageData;

	public ObjectNotFoundException(@NotNull Data messageData) {
		super(String.valueOf(messageData));
		this.messageData = messageData;
	}

	/** The object looked for isn't there (the caller tells which). */
	public ObjectNotFoundException() {
		super("object not found");
		this.messageData = null;
	}

	public ObjectNotFoundException(@NotNull Throwable cause) {
		super(cause);
		this.messageData = null;
	}

	public Data getMessageData() {
		return messageData;
	}
}
