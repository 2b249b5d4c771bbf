package com.calnolio.sarah.client.autoexecute;

import com.calnolio.lisa.util.ImportException;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.sarah.shared.autoexecute.AutoExecutableResult;
import com.calnolio.sarah.shared.autoexecute.AutoExecutionClassContext;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import java.io.IOException;
import java.util.Optional;

/**
 * A client task that can run without user interaction and hands back a result for the server to
 * store.
 */
public interface AutoExecutable<R extends AutoExecutableResult> {

	/**
	 * Runs the task; empty when there is nothing to store.
	 */
	Optional<R> executeAutoTaskAndGetResult() throws UserAbortedException, IOException, ServerAccessException;

	/**
	 * Checks a result before it is stored; the default accepts every result.
	 */
	default void validateResult(R result, AutoExecutionClassContext classContext) throws ServerAccessException, ImportException {
	}

	/**
	 * Runs the whole automatic execution: the start hook, the task, the check and the storing of
	 * its result. Every failure of these steps goes to the exception handler.
	 */
	default void run(AutoExecutionClassContext classContext, AutoTaskRunnable beforeStart,
			AutoTaskExceptionHandler exceptionHandler, AutoTaskConsumer store) throws Exception {
		try {
			beforeStart.run();
			Optional<R> result = executeAutoTaskAndGetResult();
			if (result.isPresent()) {
				validateResult(result.get(), classContext);
				store.accept(result.get());
			}
		} catch (Exception e) {
			exceptionHandler.handle(e);
		}
	}
}
