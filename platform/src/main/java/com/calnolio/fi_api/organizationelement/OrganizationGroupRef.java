/*
 * Typed reference to an organization group, created only through of. Every instance reports the
 * same beam id, taken from the class-level BEAM_INFO, whatever its oid.
 */
package com.calnolio.fi_api.organizationelement;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to an organization group.
 */
public final class OrganizationGroupRef extends OrganizationElementRef {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared by all instances; beamId reads from it.
	 */
	public static final BeamInfo<OrganizationGroupRef> BEAM_INFO = BeamInfo.of(OrganizationGroupRef.class, 779, 5802);

	private OrganizationGroupRef(long oid) {
		super(oid);
	}

	@NotNull
	public static OrganizationGroupRef of(long oid) {
		return new OrganizationGroupRef(oid);
	}

	@NotNull
	@Override
	public BeamId beamId() {
		return BEAM_INFO.beamId();
	}
}
