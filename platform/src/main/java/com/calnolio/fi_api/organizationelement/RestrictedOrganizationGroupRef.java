package com.calnolio.fi_api.organizationelement;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to a restricted organization group (a consolidation unit group or an individual cost center group).
 */
public final class RestrictedOrganizationGroupRef extends OrganizationElementRef {

	private static final long serialVersionUID = 1L;

	public static final BeamInfo<RestrictedOrganizationGroupRef> BEAM_INFO = BeamInfo.of(RestrictedOrganizationGroupRef.class, 779, 5803);

	private RestrictedOrganizationGroupRef(long oid) {
		super(oid);
	}

	@NotNull
	public static RestrictedOrganizationGroupRef of(long oid) {
		return new RestrictedOrganizationGroupRef(oid);
	}

	@NotNull
	@Override
	public BeamId beamId() {
		return BEAM_INFO.beamId();
	}
}
