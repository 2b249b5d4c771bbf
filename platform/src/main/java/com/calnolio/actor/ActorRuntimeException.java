package com.calnolio.actor;

import com.calnolio.actor.async.Failure;

import org.jetbrains.annotations.NotNull;

/**
 * Ends a request to an actor with the failure it gives.
 */
public class ActorRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final Failure failure;

	public ActorRuntimeException(@NotNull Failure failure) {
		super(failure.toString());
		this.failure = failure;
	}

	@NotNull
	public Failure failure() {
		return getFailure();
	}

	@NotNull
	public Failure getFailure() {
		return failure;
	}
}
