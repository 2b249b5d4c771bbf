package com.calnolio.sarah.server.communication.framework.internal;

/**
 * Creates a fresh server side access object (servlet or data model generator) for each call.
 */
@FunctionalInterface
public interface AccessCreator<T> {
	T create();
}
