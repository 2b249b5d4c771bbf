package com.calnolio.api.system;

import org.jetbrains.annotations.Nullable;

/**
 * Gives apps access to system variables of the current context.
 */
@FunctionalInterface
public interface SystemVariableAccess {

	/**
	 * The login name of the user of the current session, or null when there is no session.
	 */
	@Nullable
	String getCurrentUserLoginName();
}
