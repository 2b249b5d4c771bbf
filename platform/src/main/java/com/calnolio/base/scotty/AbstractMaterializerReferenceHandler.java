package com.calnolio.base.scotty;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Hears of each beamable object a materializer makes, with the number by which later parts of the
 * graph refer to it; keeps them to resolve those references.
 */
public abstract class AbstractMaterializerReferenceHandler {

	private final Map<Integer, Beamable> beamables = new HashMap<>();

	/**
	 * @throws IOException if the reference number is taken by another object
	 */
	public void injectBeamable(@NotNull Beamable beamable, int referenceNum) throws IOException {
		Beamable old = beamables.putIfAbsent(referenceNum, beamable);
		if (old != null && old != beamable) {
			throw new IOException("reference " + referenceNum + " is already taken");
		}
	}

	/** The object made under the reference number; null where there is none. */
	@Nullable
	public Beamable resolveReference(int referenceNum) {
		return beamables.get(referenceNum);
	}
}
