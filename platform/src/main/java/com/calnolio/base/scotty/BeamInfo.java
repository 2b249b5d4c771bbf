package com.calnolio.base.scotty;

import org.jetbrains.annotations.NotNull;

/**
 * What a beamable type is known by when it is beamed: its class and its beam id.
 */
public final class BeamInfo<T> {

	/** The class of the type (as {@link #type()}). */
	public final Class<T> type;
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

	/**
	 * Checks, after construction, that the object is of the type.
	 *
	 * @throws IllegalStateException if it isn't
	 */
	public void validate(@NotNull Object object) {
		if (!type.isInstance(object)) {
			throw new IllegalStateException(object.getClass().getName() + " is no " + type.getName());
		}
	}

	@Override
	public String toString() {
		return type.getName() + "@" + beamId;
	}
}
