package com.calnolio.platform_api;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.api.ActorApi;
import com.calnolio.actor.api.LocalActorApiProxy;
import com.calnolio.actor.async.streams.Publisher;
import com.calnolio.platform_api.processlogger.ProcessLogItem;

import org.jetbrains.annotations.NotNull;

/**
 * The API of the actor that keeps the process logs: the entries of one log, as they are written.
 */
public interface ProcessLoggerActorApi extends ActorApi {

	/** The API of the actor at the address (see {@link LocalActorApiProxy}). */
	@NotNull
	static ProcessLoggerActorApi of(@NotNull ActorAddress address) {
		return LocalActorApiProxy.of(ProcessLoggerActorApi.class, address);
	}

	/**
	 * The entries of the process log at the address: those written so far, then the new ones until
	 * the log is shut down.
	 */
	@NotNull
	Publisher<ProcessLogItem> requestLogEntries(@NotNull ActorAddress processLogger);
}
