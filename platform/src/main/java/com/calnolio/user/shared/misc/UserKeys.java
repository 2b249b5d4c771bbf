package com.calnolio.user.shared.misc;

/**
 * Keys and values shared by the user sections of client and server.
 */
public final class UserKeys {

	private UserKeys() {
	}

	/** Values of the user detail section. */
	public static final class DPSectionParams {

		private DPSectionParams() {
		}

		public enum Salutation {
			FEMALE, MALE
		}
	}
}
