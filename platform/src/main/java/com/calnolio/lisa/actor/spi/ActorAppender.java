package com.calnolio.lisa.actor.spi;

import com.calnolio.actor.Actor;

import org.jetbrains.annotations.NotNull;

/**
 * Handed to {@link ActorProviderService}s at start-up: puts actors on the stage.
 */
@FunctionalInterface
public interface ActorAppender {

	/**
	 * Starts the actor on the stage (under its own address).
	 */
	void startActor(@NotNull Actor actor);
}
