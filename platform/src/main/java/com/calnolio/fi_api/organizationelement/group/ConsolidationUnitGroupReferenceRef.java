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
 * A reference to a reference to a consolidation unit group within the organization hierarchy.
 */
public final class ConsolidationUnitGroupReferenceRef extends OrganizationElementRef {

	private static final long serialVersionUID = 1L;

	/**
	 * Created once when the class loads, so every instance returns the same beam id, whatever its
	 * oid.
	 */
	public static final BeamInfo<ConsolidationUnitGroupReferenceRef> BEAM_INFO = BeamInfo.of(ConsolidationUnitGroupReferenceRef.class, 779, 5811);

	private ConsolidationUnitGroupReferenceRef(long oid) {
		super(oid);
	}

	@NotNull
	public static ConsolidationUnitGroupReferenceRef of(long oid) {
		return new ConsolidationUnitGroupReferenceRef(oid);
	}

	@NotNull
	@Override
	public BeamId beamId() {
		return BEAM_INFO.beamId();
	}
}
