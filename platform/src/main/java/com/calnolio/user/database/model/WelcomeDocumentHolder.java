package com.calnolio.user.database.model;

import org.jetbrains.annotations.Nullable;

/**
 * An element that holds the welcome document of a user.
 */
public interface WelcomeDocumentHolder {

	/**
	 * The user the welcome document belongs to, or null.
	 */
	@Nullable
	User getUser();
}
