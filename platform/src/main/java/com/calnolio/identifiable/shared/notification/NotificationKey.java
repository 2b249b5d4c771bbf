package com.calnolio.identifiable.shared.notification;

import java.io.Serializable;

/**
 * The key under which listeners register for notifications about a kind of change. Subclasses
 * are value objects: equal keys must be equal and hash alike.
 */
public abstract class NotificationKey implements Serializable {

	private static final long serialVersionUID = 1L;
}
