package com.calnolio.lisa.actor.spi;

import org.jetbrains.annotations.NotNull;

/**
 * Service (looked up with {@link java.util.ServiceLoader}) that starts the actors of a module when
 * the stage starts.
 */
public interface ActorProviderService {

	/**
	 * Starts the module's initial actors through the appender.
	 */
	void registerInitialActors(@NotNull ActorAppender appender);
}
