/*
 * Identifies a cost center group reference element by a long oid. of(long) is the only way in and
 * yields a new object per call, and beamId() returns the BeamId of the shared BEAM_INFO for all
 * instances.
 */
package com.calnolio.fi_api.organizationelement.accounting_unit;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.fi_api.organizationelement.OrganizationElementRef;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to a reference to a cost center group within the organization hierarchy.
 */
public final class CostCenterGroupReferenceRef extends OrganizationElementRef {

	private static final long serialVersionUID = 1L;

	public static final BeamInfo<CostCenterGroupReferenceRef> BEAM_INFO = BeamInfo.of(CostCenterGroupReferenceRef.class, 779, 5806);

	private CostCenterGroupReferenceRef(long oid) {
		super(oid);
	}

	@NotNull
	public static CostCenterGroupReferenceRef of(long oid) {
		return new CostCenterGroupReferenceRef(oid);
	}

	@NotNull
	@Override
	public BeamId beamId() {
		return BEAM_INFO.beamId();
	}
}
