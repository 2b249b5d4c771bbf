/*
 * Typed handle to an organization element, made only through of(long) since the constructor is
 * private; beamId() answers from a static BeamInfo shared by the class.
 */
package com.calnolio.fi_api.organizationelement.group;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.fi_api.organizationelement.OrganizationElementRef;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to a reference to a consolidation unit within the organization hierarchy.
 */
public final class ConsolidationUnitReferenceRef extends OrganizationElementRef {

	private static final long serialVersionUID = 1L;

	/**
	 * Built once when the class loads, so all instances report the same beam id, whatever their
	 * oid.
	 */
	public static final BeamInfo<ConsolidationUnitReferenceRef> BEAM_INFO = BeamInfo.of(ConsolidationUnitReferenceRef.class, 779, 5812);

	private ConsolidationUnitReferenceRef(long oid) {
		super(oid);
	}

	@NotNull
	public static ConsolidationUnitReferenceRef of(long oid) {
		return new ConsolidationUnitReferenceRef(oid);
	}

	@NotNull
	@Override
	public BeamId beamId() {
		return BEAM_INFO.beamId();
	}
}
