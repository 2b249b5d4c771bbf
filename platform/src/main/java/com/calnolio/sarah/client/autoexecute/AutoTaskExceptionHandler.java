package com.calnolio.sarah.client.autoexecute;

/**
 * Gets the exception an automatic execution failed with; it may rethrow it.
 */
@FunctionalInterface
public interface AutoTaskExceptionHandler {

	void handle(Exception exception) throws Exception;
}
