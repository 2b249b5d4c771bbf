package com.calnolio.sarah.server.communication.framework.servlet;

/**
 * Tracks whether the client asked to abort the request running on the current thread.
 */
public final class ServletManager {

	private static final ThreadLocal<Boolean> ABORTED = ThreadLocal.withInitial(() -> Boolean.FALSE);
	/** The running requests by ID, with whether an abort was asked for from another thread. */
	private static final java.util.Map<String, Boolean> RUNNING = new java.util.concurrent.ConcurrentHashMap<>();
	private static final ThreadLocal<String> CURRENT_REQUEST = new ThreadLocal<>();

	private ServletManager() {
	}

	/**
	 * Marks the request of the current thread as aborted.
	 */
	public static void abortCurrentRequest() {
		ABORTED.set(Boolean.TRUE);
	}

	public static boolean isCurrentRequestAborted() {
		String requestID = CURRENT_REQUEST.get();
		return ABORTED.get() || requestID != null && Boolean.TRUE.equals(RUNNING.get(requestID));
	}

	/** Marks the request with the ID as running on the current thread, not aborted. */
	public static void startRequest(String requestID) {
		ABORTED.set(Boolean.FALSE);
		CURRENT_REQUEST.set(requestID);
		RUNNING.put(requestID, Boolean.FALSE);
	}

	/** Ends the request running on the current thread. */
	public static void finishRequest() {
		String requestID = CURRENT_REQUEST.get();
		if (requestID != null) {
			RUNNING.remove(requestID);
		}
		CURRENT_REQUEST.remove();
		ABORTED.set(Boolean.FALSE);
	}

	/** Marks the running request with the ID (on whatever thread) as aborted; false if none runs. */
	public static boolean abortRequest(String requestID) {
		return RUNNING.replace(requestID, Boolean.TRUE) != null;
	}

	public static void resetAbortState() {
		ABORTED.set(Boolean.FALSE);
	}
}
