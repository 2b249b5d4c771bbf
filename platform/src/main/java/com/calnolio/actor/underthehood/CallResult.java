package com.calnolio.actor.underthehood;

import com.calnolio.actor.async.Promise;
import com.calnolio.actor.underthehood.writer.ReturnValueWriter;

import org.jetbrains.annotations.NotNull;

/**
 * The result of one actor operation: the promise of the value and how to write the value into
 * the reply once the promise is fulfilled.
 *
 * @param <T> type of the value
 */
public final class CallResult<T> {

	/**
	 * Writes a fulfilled value into the reply.
	 */
	@FunctionalInterface
	public interface ResultWriter<T> {

		void write(T result, @NotNull ReturnValueWriter out) throws Exception;
	}

	@NotNull
	private final Promise<T> promise;
	private final ResultWriter<T> writer;

	private CallResult(@NotNull Promise<T> promise, ResultWriter<T> writer) {
		this.promise = promise;
		this.writer = writer;
	}

	/**
	 * The promise's value is handed to the writer as the writer's type (the generated code may type the
	 * elements of collections more strictly than the API does).
	 */
	@SuppressWarnings("unchecked")
	@NotNull
	public static <T> CallResult<T> of(@NotNull Promise<?> promise, ResultWriter<T> writer) {
		return new CallResult<>((Promise<T>) promise, writer);
	}

	@NotNull
	public Promise<T> promise() {
		return promise;
	}

	/**
	 * Writes the (fulfilled) value into the reply.
	 */
	public void writeResult(T result, @NotNull ReturnValueWriter out) throws Exception {
		// operations without a value (Promise<Void>) have no writer
		if (writer != null) {
			writer.write(result, out);
		}
	}
}
