package com.calnolio.sarah.server.communication;

import java.lang.reflect.InvocationTargetException;

import ln.base_util.TargetExceptionOwner;

import org.jetbrains.annotations.NotNull;

/**
 * Finds the exception that actually caused an error reported through wrapping exceptions.
 */
public final class ServletExceptionUtil {

	private ServletExceptionUtil() {
	}

	/**
	 * Follows the targets of wrapping exceptions down to the innermost one; the given exception if
	 * it wraps nothing.
	 */
	@NotNull
	public static Throwable getCause(@NotNull Throwable throwable) {
		Throwable current = throwable;
		for (int depth = 0; depth < 100; depth++) {
			Throwable next = null;
			if (current instanceof TargetExceptionOwner) {
				next = ((TargetExceptionOwner) current).getTargetException();
			} else if (current instanceof InvocationTargetException) {
				next = ((InvocationTargetException) current).getTargetException();
			}
			if (next == null || next == current) {
				return current;
			}
			current = next;
		}
		return current;
	}
}
