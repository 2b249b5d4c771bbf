/*
 * Typed reference to a consolidation unit cancellation reference, created only through of. It ties
 * the ref to its class-level beam descriptor.
 */
package com.calnolio.fi_api.organizationelement;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to a cancellation reference of a consolidation unit.
 */
public final class ConsolidationUnitCancellationReferenceRef extends OrganizationElementRef {

	private static final long serialVersionUID = 1L;

	public static final BeamInfo<ConsolidationUnitCancellationReferenceRef> BEAM_INFO = BeamInfo.of(ConsolidationUnitCancellationReferenceRef.class, 779, 5805);

	private ConsolidationUnitCancellationReferenceRef(long oid) {
		super(oid);
	}

	@NotNull
	public static ConsolidationUnitCancellationReferenceRef of(long oid) {
		return new ConsolidationUnitCancellationReferenceRef(oid);
	}

	/**
	 * Every instance returns the one beam id of BEAM_INFO, whatever its oid, which lets lookups
	 * tell this kind of element apart.
	 */
	@NotNull
	@Override
	public BeamId beamId() {
		return BEAM_INFO.beamId();
	}
}
