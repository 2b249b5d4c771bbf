package com.calnolio.identifiable.server.modelaccess;

import com.calnolio.identifiable.shared.datamodel.EventCallbackValidatable;

/**
 * Follows the model events of a database access to the views they update: objects affected by
 * the events are added, and the callback is told when their updates are done and when the access
 * has been committed.
 */
public interface EventCallback {

	void add(EventCallbackValidatable validatable);

	void updateCompleted(EventCallbackValidatable affectedObject);

	void databaseAccessCommitted();

	boolean isEmpty();
}
