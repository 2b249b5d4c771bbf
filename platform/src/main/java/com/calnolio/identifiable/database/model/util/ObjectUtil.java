package com.calnolio.identifiable.database.model.util;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;

import ln.base_data.Data;

/**
 * Checks of values the user supplied.
 */
public final class ObjectUtil {

	private ObjectUtil() {
	}

	/**
	 * The object itself.
	 *
	 * @throws IllegalUserActionException with the message if the object is null
	 */
	public static <T> T requireNonNull(T object, Data message) {
		if (object == null) {
			throw new IllegalUserActionException(message);
		}
		return object;
	}
}
