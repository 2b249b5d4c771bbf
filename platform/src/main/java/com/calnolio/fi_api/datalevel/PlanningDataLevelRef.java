/*
 * Typed reference to a planning data level that wraps an oid; the private constructor makes
 * callers outside the class obtain instances through of.
 */
package com.calnolio.fi_api.datalevel;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to a planning data level.
 */
public final class PlanningDataLevelRef extends DataLevelRef {

	private static final long serialVersionUID = 1L;

	private PlanningDataLevelRef(long oid) {
		super(oid);
	}

	@NotNull
	public static PlanningDataLevelRef of(long oid) {
		return new PlanningDataLevelRef(oid);
	}
}
