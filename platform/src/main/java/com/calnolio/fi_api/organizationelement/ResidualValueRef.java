/*
 * Identifies a residual value of the organization hierarchy by a long oid, obtainable only through
 * of(long), which returns a new instance on each call. beamId() reads the shared BEAM_INFO, so it
 * never depends on the oid.
 */
package com.calnolio.fi_api.organizationelement;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to a residual value of the organization hierarchy.
 */
public final class ResidualValueRef extends OrganizationElementRef {

	private static final long serialVersionUID = 1L;

	public static final BeamInfo<ResidualValueRef> BEAM_INFO = BeamInfo.of(ResidualValueRef.class, 779, 5801);

	private ResidualValueRef(long oid) {
		super(oid);
	}

	@NotNull
	public static ResidualValueRef of(long oid) {
		return new ResidualValueRef(oid);
	}

	@NotNull
	@Override
	public BeamId beamId() {
		return BEAM_INFO.beamId();
	}
}
