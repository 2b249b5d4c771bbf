package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.scotty.BeamInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Knows the definitions of the beamable types of a package; a beam id holds the group (package)
 * id in its high and the type id in its low 32 bits.
 */
public interface ScottysAgent {

	/** The beam ids whose definitions {@link #load(long)} gives. */
	long[] getManagedBeamIds();

	/** The definition of the type; null for a beam id this agent doesn't manage. */
	@Nullable
	BeamableDef<?> load(long beamId);

	/** The group id and the type id of the beam id. */
	@NotNull
	static int[] splitBeamId(long beamId) {
		return new int[] {(int) (beamId >>> 32), (int) beamId};
	}

	/** Starts the definition of the type. */
	@NotNull
	static <T> BeamableDef<T> register(@NotNull BeamInfo<T> beamInfo, @NotNull String name) {
		return new BeamableDef<>(beamInfo, name);
	}
}
