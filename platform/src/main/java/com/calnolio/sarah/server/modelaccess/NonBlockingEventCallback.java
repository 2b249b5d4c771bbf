package com.calnolio.sarah.server.modelaccess;

import com.calnolio.identifiable.server.modelaccess.EventCallback;
import com.calnolio.identifiable.shared.datamodel.EventCallbackValidatable;

/**
 * The callback of updates nobody waits for: it keeps nothing, so affected objects stay valid.
 */
public final class NonBlockingEventCallback implements EventCallback {

	public static final NonBlockingEventCallback INSTANCE = new NonBlockingEventCallback();

	private NonBlockingEventCallback() {
	}

	@Override
	public void add(EventCallbackValidatable validatable) {
		// nobody waits, so the object is not marked invalid
	}

	@Override
	public void updateCompleted(EventCallbackValidatable affectedObject) {
		// nothing is waiting for the update
	}

	@Override
	public void databaseAccessCommitted() {
		// nothing is waiting for the commit
	}

	@Override
	public boolean isEmpty() {
		return true;
	}
}
