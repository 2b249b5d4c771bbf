package com.calnolio.sarah.shared.notification;

import java.io.Serializable;

/**
 * An event the server sends to the clients. Events still waiting to be sent can be merged: a
 * newer event takes in an older one of its kind.
 */
public abstract class ClientNotificationEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Takes the content of the given older event into this one; returns false (and changes
	 * nothing) when the older event is of another kind and must be sent by itself.
	 */
	public abstract boolean merge(ClientNotificationEvent oldEvent);
}
