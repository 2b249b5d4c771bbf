/*
 * Identifies a sub-total element of the organization hierarchy by a long oid, created only through
 * of(long) because the constructor is private. beamId() reads the shared BEAM_INFO, so every
 * instance reports the same BeamId whatever its oid.
 */
package com.calnolio.fi_api.organizationelement;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to a sub total of the organization hierarchy.
 */
public final class OrganizationSubTotalRef extends OrganizationElementRef {

	private static final long serialVersionUID = 1L;

	public static final BeamInfo<OrganizationSubTotalRef> BEAM_INFO = BeamInfo.of(OrganizationSubTotalRef.class, 779, 5804);

	private OrganizationSubTotalRef(long oid) {
		super(oid);
	}

	@NotNull
	public static OrganizationSubTotalRef of(long oid) {
		return new OrganizationSubTotalRef(oid);
	}

	@NotNull
	@Override
	public BeamId beamId() {
		return BEAM_INFO.beamId();
	}
}
