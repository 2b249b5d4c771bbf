package com.calnolio.base.sugar;

import org.jetbrains.annotations.Nullable;

/**
 * Short checks of arguments and state that throw when they fail.
 */
public final class Checks {

	private Checks() {
	}

	public static void checkArgument(boolean condition) {
		if (!condition) {
			throw new IllegalArgumentException();
		}
	}

	public static void checkArgument(boolean condition, String message) {
		if (!condition) {
			throw new IllegalArgumentException(message);
		}
	}

	public static void checkState(boolean condition) {
		if (!condition) {
			throw new IllegalStateException();
		}
	}

	public static void checkState(boolean condition, String message) {
		if (!condition) {
			throw new IllegalStateException(message);
		}
	}

	/**
	 * Throws {@link IllegalStateException} with the message unless the value is null.
	 */
	public static void checkStateNull(@Nullable Object value, String message) {
		if (value != null) {
			throw new IllegalStateException(message);
		}
	}
}
