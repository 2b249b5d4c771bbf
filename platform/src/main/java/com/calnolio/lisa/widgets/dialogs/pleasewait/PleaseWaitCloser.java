package com.calnolio.lisa.widgets.dialogs.pleasewait;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Closes the please-wait dialog it is given to, e.g. when a job tells by a status that it has finished, before the
 * task itself returns.
 */
public class PleaseWaitCloser {

	private final List<Runnable> closers = new CopyOnWriteArrayList<>();
	private volatile boolean closed;

	/** Closes the dialog; a dialog shown later closes at once. */
	public void close() {
		closed = true;
		for (Runnable closer : closers) {
			closer.run();
		}
	}

	public boolean isClosed() {
		return closed;
	}

	void addCloser(Runnable closer) {
		closers.add(closer);
		if (closed) {
			closer.run();
		}
	}

	void removeCloser(Runnable closer) {
		closers.remove(closer);
	}
}
