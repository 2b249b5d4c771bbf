/*
 * Identifies a consolidation reporting entity reference element by a long oid. The private
 * constructor leaves of(long) as the only way to create one, and it returns a new instance on each
 * call.
 */
package com.calnolio.fi_api.organizationelement.accounting_unit;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.fi_api.organizationelement.OrganizationElementRef;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to a reference to a consolidation reporting entity within the organization hierarchy.
 */
public final class ConsolidationReportingEntityReferenceRef extends OrganizationElementRef {

	private static final long serialVersionUID = 1L;

	public static final BeamInfo<ConsolidationReportingEntityReferenceRef> BEAM_INFO = BeamInfo.of(ConsolidationReportingEntityReferenceRef.class, 779, 5808);

	private ConsolidationReportingEntityReferenceRef(long oid) {
		super(oid);
	}

	@NotNull
	public static ConsolidationReportingEntityReferenceRef of(long oid) {
		return new ConsolidationReportingEntityReferenceRef(oid);
	}

	/**
	 * Same BeamId for every instance, read from BEAM_INFO and independent of the oid.
	 */
	@NotNull
	@Override
	public BeamId beamId() {
		return BEAM_INFO.beamId();
	}
}
