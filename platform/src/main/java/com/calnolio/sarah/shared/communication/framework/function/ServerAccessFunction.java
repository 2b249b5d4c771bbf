package com.calnolio.sarah.shared.communication.framework.function;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

/**
 * A function that calls the server and may fail with a {@link ServerAccessException}.
 *
 * @param <T> type of the argument
 * @param <R> type of the result
 */
@FunctionalInterface
public interface ServerAccessFunction<T, R> {

	R call(T argument) throws ServerAccessException;
}
