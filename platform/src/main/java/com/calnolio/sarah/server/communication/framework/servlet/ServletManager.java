package com.calnolio.sarah.server.communication.framework.servlet;

/**
 * Tracks whether the client asked to abort the request running on the current thread.
 */
public final class ServletManager {

	private static final ThreadLocal<Boolean> ABORTED = ThreadLocal.withInitial(() -> Boolean.FALSE);

	private ServletManager() {
	}

	/**
	 * Marks the request of the current thread as aborted.
	 */
	public static void abortCurrentRequest() {
		ABORTED.set(Boolean.TRUE);
	}

	public static boolean isCurrentRequestAborted() {
		return ABORTED.get();
	}

	public static void resetAbortState() {
		ABORTED.set(Boolean.FALSE);
	}
}
