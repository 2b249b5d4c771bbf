package com.calnolio.lisa.util.interrupt;

/**
 * Lets a user ask a running task to stop; the task checks for the request at safe points.
 * Safe to share between threads.
 */
public class UserAbortController {

	private final boolean abortable;
	private volatile boolean pleaseAbort;
	private final java.util.List<Runnable> abortListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

	/**
	 * @param abortable whether an abort request is honoured at all
	 */
	public UserAbortController(boolean abortable) {
		this.abortable = abortable;
	}

	public boolean isAbortable() {
		return abortable;
	}

	public void pleaseAbort() {
		if (abortable) {
			pleaseAbort = true;
			abortListeners.forEach(Runnable::run);
		}
	}

	/** Runs the listener on each abort request from now on. */
	public void addAbortListener(Runnable listener) {
		abortListeners.add(listener);
	}

	public void removeAbortListener(Runnable listener) {
		abortListeners.remove(listener);
	}

	public boolean isPleaseAbort() {
		return pleaseAbort;
	}

	/**
	 * @throws UserAbortedException when an abort was requested
	 */
	public void checkUserAborted() throws UserAbortedException {
		if (pleaseAbort) {
			throw new UserAbortedException();
		}
	}
}
