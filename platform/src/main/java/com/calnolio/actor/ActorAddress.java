package com.calnolio.actor;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The address of an actor: its id and, for an actor on another stage (e.g. the server seen from the client), the
 * alias of that stage.
 */
public final class ActorAddress implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final com.calnolio.base.scotty.BeamInfo<ActorAddress> BEAM_INFO = com.calnolio.base.scotty.BeamInfo.of(ActorAddress.class, 1, 6);

	private final int id;
	@Nullable
	private final String remoteStageAlias;

	private ActorAddress(int id, @Nullable String remoteStageAlias) {
		this.id = id;
		this.remoteStageAlias = remoteStageAlias;
	}

	/** The address of the actor with the id on the local stage. */
	@NotNull
	public static ActorAddress of(int id) {
		return new ActorAddress(id, null);
	}

	/** The address of the same actor on the stage with the alias. */
	@NotNull
	public ActorAddress withRemoteStageAlias(@NotNull String alias) {
		return new ActorAddress(id, Objects.requireNonNull(alias));
	}

	public int getId() {
		return id;
	}

	/** The alias of the remote stage; null for a local actor. */
	@Nullable
	public String getRemoteStageAlias() {
		return remoteStageAlias;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ActorAddress && ((ActorAddress) o).id == id
				&& Objects.equals(((ActorAddress) o).remoteStageAlias, remoteStageAlias);
	}

	@Override
	public int hashCode() {
		return 31 * id + Objects.hashCode(remoteStageAlias);
	}

	@Override
	public String toString() {
		return remoteStageAlias == null ? "actor:" + id : "actor:" + id + "@" + remoteStageAlias;
	}
}
