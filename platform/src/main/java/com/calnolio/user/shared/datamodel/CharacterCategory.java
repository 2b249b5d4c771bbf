package com.calnolio.user.shared.datamodel;

/**
 * The kinds of characters a password policy may ask for, by their names.
 */
public final class CharacterCategory {

	private CharacterCategory() {
	}

	/** The names of all character categories (upper and lower case letters, digits, special characters). */
	public static String[] values() {
		return PasswordSecurityConfiguration.CHARACTER_CATEGORIES.toArray(new String[0]);
	}
}
