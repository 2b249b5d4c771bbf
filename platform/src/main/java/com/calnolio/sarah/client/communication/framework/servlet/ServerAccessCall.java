package com.calnolio.sarah.client.communication.framework.servlet;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

/**
 * A server access that returns a result.
 */
@FunctionalInterface
public interface ServerAccessCall<T> {

	T call() throws ServerAccessException;
}
