package com.calnolio.actor.underthehood;

import java.util.Objects;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.underthehood.reader.ReturnValueReader;
import com.calnolio.actor.underthehood.writer.ArgsWriter;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the generated client proxies of actor APIs: each API method becomes a call of the
 * operation id at the proxy's address, with the arguments written by an {@link ArgsWriter} and
 * the reply read by a {@link ReturnValueReader}. The calls are sent by the {@link Transport} the
 * actor runtime installs.
 */
public abstract class AbstractActorApiProxy {

	/**
	 * Writes the arguments of a call.
	 */
	@FunctionalInterface
	public interface ArgsWriting {

		void write(@NotNull ArgsWriter writer) throws Exception;
	}

	/**
	 * Reads the return value of a call.
	 */
	@FunctionalInterface
	public interface ReturnValueReading<R> {

		R read(@NotNull ReturnValueReader reader) throws Exception;
	}

	/**
	 * Sends calls to actors (installed by the actor runtime).
	 */
	public interface Transport {

		@NotNull
		<R> Promise<R> call(@NotNull ActorAddress address, @NotNull String operationId, @NotNull ArgsWriting args,
				@NotNull ReturnValueReading<R> reply);
	}

	private static volatile Transport transport;

	/**
	 * Installs the transport used by all proxies.
	 */
	public static void setTransport(@NotNull Transport newTransport) {
		transport = Objects.requireNonNull(newTransport);
	}

	/**
	 * Installs the transport unless one is installed already.
	 */
	public static synchronized void setTransportIfAbsent(@NotNull Transport newTransport) {
		if (transport == null) {
			transport = Objects.requireNonNull(newTransport);
		}
	}

	@NotNull
	private final ActorAddress address;

	protected AbstractActorApiProxy(@NotNull ActorAddress address) {
		this.address = Objects.requireNonNull(address);
	}

	@NotNull
	public final ActorAddress getAddress() {
		return address;
	}

	/**
	 * Calls the operation at this proxy's address.
	 */
	@NotNull
	protected final <R> Promise<R> call(@NotNull String operationId, @NotNull ArgsWriting args,
			@NotNull ReturnValueReading<R> reply) {
		Transport current = transport;
		if (current == null) {
			throw new IllegalStateException("no actor transport installed; cannot call " + operationId + " at " + address);
		}
		return current.call(address, operationId, args, reply);
	}
}
