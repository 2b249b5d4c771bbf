package com.calnolio.sarah.database.notification;

import com.calnolio.identifiable.database.notification.ModelEvent;

import org.jetbrains.annotations.NotNull;

/**
 * Is told of the model events of the notification keys it is registered for.
 */
public interface ModelListener {

	void modelChanged(@NotNull ModelEvent event);

	/** A name that tells the listener apart in logs. */
	@NotNull
	default String getModelListenerName() {
		return getClass().getName();
	}
}
