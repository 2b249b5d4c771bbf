package com.calnolio.sarah.shared.youniversalapps;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.Promise;
import com.calnolio.api.processlogger.ProcessLoggerWriteAccess;
import com.calnolio.app_base.context_provider.ContextProvider;
import com.calnolio.lisa.actor.StageApplicationComponent;
import com.calnolio.platform_api.processlogger.ProcessLogItem;

import org.jetbrains.annotations.NotNull;

/**
 * Writes the process logs kept by the process logger actor of this process (put on stage at
 * {@link #PROCESS_LOGGER_ACTOR_ADDRESS} on first use).
 */
public class ProcessLoggerWriteAccessImplementation implements ProcessLoggerWriteAccess {

	/** The address of the actor that keeps the process logs. */
	public static final ActorAddress PROCESS_LOGGER_ACTOR_ADDRESS = ActorAddress.of(4478);

	/** Made by the access provider with the app's context, which the logs of this process don't depend on. */
	public ProcessLoggerWriteAccessImplementation(@NotNull ContextProvider contextProvider) {
	}

	@NotNull
	@Override
	public Promise<ActorAddress> createProcessLogger() {
		return Promise.value(actor().open());
	}

	@NotNull
	@Override
	public Promise<Void> log(@NotNull ActorAddress processLogger, @NotNull ProcessLogItem item) {
		try {
			actor().log(processLogger, item);
			return Promise.okVoid();
		} catch (ActorRuntimeException e) {
			return Promise.failed(e.getFailure());
		}
	}

	@NotNull
	@Override
	public Promise<Void> shutdownProcessLogger(@NotNull ActorAddress processLogger) {
		actor().shutdown(processLogger);
		return Promise.okVoid();
	}

	@NotNull
	private static ProcessLoggerActor actor() {
		StageApplicationComponent stage = StageApplicationComponent.getInstance();
		synchronized (ProcessLoggerWriteAccessImplementation.class) {
			Actor actor = stage.getActor(PROCESS_LOGGER_ACTOR_ADDRESS);
			if (actor == null) {
				actor = new ProcessLoggerActor(PROCESS_LOGGER_ACTOR_ADDRESS);
				stage.startActor(PROCESS_LOGGER_ACTOR_ADDRESS, actor);
			}
			if (!(actor instanceof ProcessLoggerActor)) {
				throw new ActorRuntimeException(Failure.conflict("another actor is at " + PROCESS_LOGGER_ACTOR_ADDRESS));
			}
			return (ProcessLoggerActor) actor;
		}
	}
}
