package com.calnolio.sarah.client.autoexecute;

/**
 * A step of an automatic execution that may fail.
 */
@FunctionalInterface
public interface AutoTaskRunnable {

	void run() throws Exception;
}
