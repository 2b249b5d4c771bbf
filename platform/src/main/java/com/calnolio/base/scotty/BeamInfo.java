package com.calnolio.base.scotty;

import org.jetbrains.annotations.NotNull;

/**
 * What a beamable type is known by when it is beamed: its class and its beam id.
 */
public final class BeamInfo<T> {

	private final Class<T> type;
	private final BeamId beamId;

	private BeamInfo(Class<T> type, BeamId beamId) {
		this.type = type;
		this.beamId = beamId;
	}

	@NotNull
	public static <T> BeamInfo<T> of(@NotNull Class<T> type, int group, int id) {
		return new BeamInfo<>(type, BeamId.of(group, id));
	}

	@NotNull
	public Class<T> type() {
		return type;
	}

	@NotNull
	public BeamId beamId() {
		return beamId;
	}

	@Override
	public String toString() {
		return type.getName() + "@" + beamId;
	}
}
