/*
 * Carries, as a checked exception, the message data that tells why an object can't be deleted,
 * plus a flag set when the object no longer exists; notFound builds that flagged form from an
 * object ID.
 */
package com.calnolio.sarah.client.misc;

import ln.base_data.Data;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * Says why an object cannot be deleted; or that it does not exist any more.
 */
public class KillException extends Exception {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final Data<?> messageData;
	private final boolean identifiableNotFound;

	public KillException(@NotNull Data<?> messageData) {
		this(messageData, false);
	}

	public KillException(@NotNull Data<?> messageData, boolean identifiableNotFound) {
		// The plain message is the data's text form, so logs show the reason too.
		super(String.valueOf(messageData));
		this.messageData = messageData;
		this.identifiableNotFound = identifiableNotFound;
	}

	public static KillException notFound(long objectID) {
		return new KillException(Text.safeValueOf("Das Objekt " + objectID + " existiert nicht mehr."), true);
	}

	@NotNull
	public Data<?> getMessageData() {
		return messageData;
	}

	public boolean isIdentifiableNotFound() {
		return identifiableNotFound;
	}
}
