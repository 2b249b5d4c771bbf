/*
 * Wraps a trimmed, non-blank string as a name value; of is the only way in, so every instance
 * holds text that of has trimmed and checked, and equality, hashing, ordering and toString all go
 * by that text alone.
 */
package com.calnolio.base.string;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.DeeplyImmutableBeamableObject;

import org.jetbrains.annotations.NotNull;

/**
 * An immutable, non-empty name of an element, beamable as a particle.
 */
public final class Name extends DeeplyImmutableBeamableObject implements Comparable<Name> {

	private static final long serialVersionUID = 1L;

	public static final BeamInfo<Name> BEAM_INFO = BeamInfo.of(Name.class, 1, 3);

	@NotNull
	public final String value;

	private Name(@NotNull String value) {
		this.value = value;
	}

	/** The name with the given text, trimmed; refuses null and blank text. */
	@NotNull
	public static Name of(String value) {
		// Blank means empty after trimming, so "  " is refused while " a " becomes "a".
		if (value == null || value.trim().isEmpty()) {
			throw new IllegalArgumentException("a name must not be empty");
		}
		return new Name(value.trim());
	}

	@NotNull
	public String stringValue() {
		return value;
	}

	@NotNull
	public BeamId beamId() {
		// Every name gives the same beam id, the one of the class's beam info.
		return BEAM_INFO.beamId();
	}

	@Override
	public int compareTo(@NotNull Name other) {
		// Plain String order by character value, so "B" sorts before "a".
		return value.compareTo(other.value);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Name && ((Name) o).value.equals(value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return value;
	}
}
