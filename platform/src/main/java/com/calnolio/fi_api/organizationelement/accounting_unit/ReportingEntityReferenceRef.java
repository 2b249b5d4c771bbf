/*
 * Identifies a reporting entity reference element by a long oid, reachable only through of(long),
 * which creates a new object per call. Its beamId() returns the BeamId held by the shared
 * BEAM_INFO, the same for every instance.
 */
package com.calnolio.fi_api.organizationelement.accounting_unit;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.fi_api.organizationelement.OrganizationElementRef;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to a reference to a reporting entity within the organization hierarchy.
 */
public final class ReportingEntityReferenceRef extends OrganizationElementRef {

	private static final long serialVersionUID = 1L;

	public static final BeamInfo<ReportingEntityReferenceRef> BEAM_INFO = BeamInfo.of(ReportingEntityReferenceRef.class, 779, 5809);

	private ReportingEntityReferenceRef(long oid) {
		super(oid);
	}

	@NotNull
	public static ReportingEntityReferenceRef of(long oid) {
		return new ReportingEntityReferenceRef(oid);
	}

	@NotNull
	@Override
	public BeamId beamId() {
		return BEAM_INFO.beamId();
	}
}
