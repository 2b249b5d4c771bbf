package com.calnolio.api.processlogger;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.async.Promise;
import com.calnolio.platform_api.processlogger.ProcessLogItem;

import org.jetbrains.annotations.NotNull;

/**
 * Opens process logs, writes to them and shuts them down; a log is known by its address.
 */
public interface ProcessLoggerWriteAccess {

	/** Opens a new process log and returns its address. */
	@NotNull
	Promise<ActorAddress> createProcessLogger();

	/** Adds the entry to the log at the address. */
	@NotNull
	Promise<Void> log(@NotNull ActorAddress processLogger, @NotNull ProcessLogItem item);

	/** Ends the log at the address: its readers get the end of the entries. */
	@NotNull
	Promise<Void> shutdownProcessLogger(@NotNull ActorAddress processLogger);
}
