/*
 * Keeps one publisher of log items for each process log, under an address that open hands out. log
 * and requestLogEntries both find the publisher through the private lookup, which throws a
 * not-found failure for an address that was never opened or is already shut down. shutdown removes
 * the publisher and closes it. The atomic counter and the concurrent map let callers on several
 * threads get distinct addresses and change the map without further locking.
 */
package com.calnolio.sarah.shared.youniversalapps;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.streams.Publisher;
import com.calnolio.platform_api.ProcessLoggerActorApi;
import com.calnolio.platform_api.processlogger.ProcessLogItem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * The actor that keeps the process logs of this process, each under an address of its own.
 */
final class ProcessLoggerActor extends Actor implements ProcessLoggerActorApi {

	// the ids of the logs count up from here, so that they don't meet the fixed actor addresses
	private static final int FIRST_LOG_ID = 1_000_000;

	/**
	 * getAndIncrement gives each open call its own value: the first log gets 1,000,000, the next
	 * 1,000,001, and so on.
	 */
	private final AtomicInteger nextLogId = new AtomicInteger(FIRST_LOG_ID);
	private final Map<ActorAddress, Publisher<ProcessLogItem>> logs = new ConcurrentHashMap<>();

	ProcessLoggerActor(@NotNull ActorAddress address) {
		super(address, "process logger");
	}

	@NotNull
	ActorAddress open() {
		ActorAddress address = ActorAddress.of(nextLogId.getAndIncrement());
		logs.put(address, new Publisher<>());
		return address;
	}

	void log(@NotNull ActorAddress processLogger, @NotNull ProcessLogItem item) {
		log(processLogger).publish(item);
	}

	void shutdown(@NotNull ActorAddress processLogger) {
		Publisher<ProcessLogItem> publisher = logs.remove(processLogger);
		// An unknown address is ignored, so a second shutdown of the same log does nothing.
		if (publisher != null) {
			publisher.close();
		}
	}

	@NotNull
	@Override
	public Publisher<ProcessLogItem> requestLogEntries(@NotNull ActorAddress processLogger) {
		return log(processLogger);
	}

	@NotNull
	private Publisher<ProcessLogItem> log(@NotNull ActorAddress processLogger) {
		Publisher<ProcessLogItem> publisher = logs.get(processLogger);
		if (publisher == null) {
			// The not-found failure travels inside the runtime exception, so callers can unwrap it
			// into a failed result.
			throw new ActorRuntimeException(Failure.notFound("no process log at " + processLogger));
		}
		return publisher;
	}
}
