package com.calnolio.lisa.actor;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorAddress;
import com.calnolio.lisa.actor.spi.ActorProviderService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The application's stage: keeps the running actors by their address.
 */
public class StageApplicationComponent {

	private static final StageApplicationComponent INSTANCE = new StageApplicationComponent();

	private final Map<ActorAddress, Actor> actors = new ConcurrentHashMap<>();
	private boolean registeredActorsStarted;

	public static StageApplicationComponent getInstance() {
		return INSTANCE;
	}

	/** Puts an actor on stage under the given address; an actor already there is replaced. */
	public void startActor(@NotNull ActorAddress address, @NotNull Actor actor) {
		actors.put(address, actor);
	}

	/** The actor at the given address, or null if none runs there. */
	@Nullable
	public Actor getActor(@NotNull ActorAddress address) {
		return actors.get(address);
	}

	/** Takes the actor at the given address off stage; returns when it is gone. */
	public void stopActorSync(@NotNull ActorAddress address) {
		Actor actor = actors.remove(address);
		if (actor != null) {
			actor.stop();
		}
	}

	/**
	 * Starts, once, the initial actors of every ActorProviderService found with ServiceLoader, each
	 * under its own address.
	 */
	public synchronized void startRegisteredActors() {
		if (registeredActorsStarted) {
			return;
		}
		registeredActorsStarted = true;
		for (ActorProviderService service : ServiceLoader.load(ActorProviderService.class)) {
			service.registerInitialActors(actor -> startActor(actor.getAddress(), actor));
		}
	}
}
