package com.calnolio.base.scotty;

import java.io.Serializable;

import com.calnolio.base.scotty.underthehood.BeamableObjectReader;

import org.jetbrains.annotations.NotNull;

/**
 * Base of objects that can be beamed (sent or stored with their state) by Scotty.
 */
public abstract class BeamableObject implements Beamable, Serializable {

	private static final long serialVersionUID = 1L;

	public static final BeamInfo<BeamableObject> BEAM_INFO = BeamInfo.of(BeamableObject.class, 1, 1);

	protected BeamableObject() {
	}

	/** Materializes the object from what its definition's writer wrote (this class holds no fields of its own). */
	protected BeamableObject(@NotNull BeamableObjectReader reader) {
	}

	/**
	 * The beam id of the object's type, from the {@code BEAM_INFO} its class declares; a class without one overrides
	 * this.
	 */
	@NotNull
	public BeamId beamId() {
		try {
			java.lang.reflect.Field field = getClass().getDeclaredField("BEAM_INFO");
			field.setAccessible(true);
			return ((BeamInfo<?>) field.get(null)).beamId();
		} catch (ReflectiveOperationException | ClassCastException | NullPointerException e) {
			throw new IllegalStateException(getClass().getName() + " declares no BEAM_INFO", e);
		}
	}
}
