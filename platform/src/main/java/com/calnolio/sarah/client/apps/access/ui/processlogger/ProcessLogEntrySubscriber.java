package com.calnolio.sarah.client.apps.access.ui.processlogger;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.async.PendingPromise;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.streams.Publisher;
import com.calnolio.api.processlogger.ProcessLoggerWriteAccess;
import com.calnolio.app_base.context_provider.ContextProvider;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.platform_api.processlogger.ProcessLogItem;

import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * Copies the entries of a process log into a ProcessLogger as they arrive; the log promise
 * completes when the log ends.
 */
public final class ProcessLogEntrySubscriber implements Publisher.Subscriber<ProcessLogItem> {

	@NotNull
	private final ProcessLogger logger;
	@NotNull
	private final PendingPromise<Void> logPromise;

	/**
	 * @param logPromise a pending promise (made with Promise.pending()), completed at the end of the log
	 */
	public ProcessLogEntrySubscriber(@NotNull ProcessLogger logger, @NotNull Promise<Void> logPromise) {
		this.logger = logger;
		this.logPromise = (PendingPromise<Void>) logPromise;
	}

	@Override
	public void onNext(ProcessLogItem item) {
		Text message = Text.valueOf(item.message());
		try {
			switch (item.level()) {
				case ERROR:
					logger.logError(message);
					break;
				case WARNING:
					logger.logWarning(message);
					break;
				case ABORTED_BY_USER:
					logger.abortedByUser();
					break;
				default:
					logger.logInfo(message);
			}
		} catch (UserAbortedException e) {
			// the user stopped the process: the entries that still arrive are of no interest
			logger.abortedByUser();
		}
	}

	@Override
	public void onComplete() {
		if (!logPromise.isDone()) {
			logPromise.ok(null);
		}
	}

	/**
	 * Once the execution completed, shuts the process log down and waits until all its entries
	 * arrived here; then yields the outcome of the execution.
	 */
	@NotNull
	public <T> Promise<T> waitAndShutdownLogger(@NotNull ContextProvider contextProvider, @NotNull Promise<T> execution,
			@NotNull ActorAddress processLogger) {
		PendingPromise<T> done = Promise.pending();
		execution.onComplete(outcome -> contextProvider.get(ProcessLoggerWriteAccess.class).shutdownProcessLogger(processLogger)
				.onComplete(shutdown -> logPromise.onComplete(logged -> {
					if (outcome.isFailed()) {
						done.fail(outcome.failure());
					} else {
						done.ok(outcome.value());
					}
				})));
		return done;
	}
}
