package com.calnolio.base.scotty;

/**
 * Base of beamable objects whose state, and the state of all they reference, never changes after
 * construction; such objects can be shared freely.
 */
public abstract class DeeplyImmutableBeamableObject extends BeamableObject {

	private static final long serialVersionUID = 1L;

	public static final BeamInfo<DeeplyImmutableBeamableObject> BEAM_INFO = BeamInfo.of(DeeplyImmutableBeamableObject.class, 1, 2);

	protected DeeplyImmutableBeamableObject() {
	}

	protected DeeplyImmutableBeamableObject(@org.jetbrains.annotations.NotNull com.calnolio.base.scotty.underthehood.BeamableObjectReader reader) {
		super(reader);
	}
}
