package com.calnolio.sarah.shared.actor;

import com.calnolio.actor.ActorAddress;

import org.jetbrains.annotations.NotNull;

/**
 * The address of the actor that manages the dependencies between the apps of a model.
 */
public final class DependencyManagementActorAddressCreator {

	/** The id the dependency management actor has on every stage. */
	public static final int DEPENDENCY_MANAGEMENT_ACTOR_ID = 4480;

	private DependencyManagementActorAddressCreator() {
	}

	/**
	 * The actor of the model (by its model key) on the stage with the given alias; the stage
	 * serves one actor per model, so the alias names both ("STAGE/modelKey").
	 */
	@NotNull
	public static ActorAddress create(@NotNull String modelKey, @NotNull String remoteStageAlias) {
		return ActorAddress.of(DEPENDENCY_MANAGEMENT_ACTOR_ID).withRemoteStageAlias(remoteStageAlias + "/" + modelKey);
	}
}
