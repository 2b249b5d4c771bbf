package com.calnolio.sarah.client.communication.framework.servlet;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

/**
 * A server access without a result.
 */
@FunctionalInterface
public interface ServerAccessRunnable {

	void run() throws ServerAccessException;
}
