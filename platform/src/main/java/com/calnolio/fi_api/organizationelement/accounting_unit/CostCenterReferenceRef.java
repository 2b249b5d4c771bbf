/*
 * Identifies a cost center reference element by a long oid, created only through of(long), which
 * returns a new instance each time. beamId() comes from BEAM_INFO and does not vary with the oid.
 */
package com.calnolio.fi_api.organizationelement.accounting_unit;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.fi_api.organizationelement.OrganizationElementRef;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to a reference to a cost center within the organization hierarchy.
 */
public final class CostCenterReferenceRef extends OrganizationElementRef {

	private static final long serialVersionUID = 1L;

	public static final BeamInfo<CostCenterReferenceRef> BEAM_INFO = BeamInfo.of(CostCenterReferenceRef.class, 779, 5807);

	private CostCenterReferenceRef(long oid) {
		super(oid);
	}

	@NotNull
	public static CostCenterReferenceRef of(long oid) {
		return new CostCenterReferenceRef(oid);
	}

	@NotNull
	@Override
	public BeamId beamId() {
		return BEAM_INFO.beamId();
	}
}
