package com.calnolio.sarah.shared.update;

/**
 * Kinds of message shown to the user after a model was updated from an older version.
 */
public final class UpdateInfoMessageUtil {

	/** What an update message is about. */
	public enum UpdateInfoMessageType {
		/** A script that needs attention after the update. */
		SCRIPT
	}

	private UpdateInfoMessageUtil() {
	}
}
