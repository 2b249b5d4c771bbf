/*
 * Typed handle to an organization element, made only through of(long) because the constructor is
 * private; beamId() answers from a static BeamInfo shared by the class.
 */
package com.calnolio.fi_api.organizationelement.group;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.fi_api.organizationelement.OrganizationElementRef;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to a reference to a consolidation scope within the organization hierarchy.
 */
public final class ConsolidationScopeReferenceRef extends OrganizationElementRef {

	private static final long serialVersionUID = 1L;

	/**
	 * Built once when the class loads, so every instance reports the same beam id, whatever its
	 * oid.
	 */
	public static final BeamInfo<ConsolidationScopeReferenceRef> BEAM_INFO = BeamInfo.of(ConsolidationScopeReferenceRef.class, 779, 5810);

	private ConsolidationScopeReferenceRef(long oid) {
		super(oid);
	}

	@NotNull
	public static ConsolidationScopeReferenceRef of(long oid) {
		return new ConsolidationScopeReferenceRef(oid);
	}

	@NotNull
	@Override
	public BeamId beamId() {
		return BEAM_INFO.beamId();
	}
}
