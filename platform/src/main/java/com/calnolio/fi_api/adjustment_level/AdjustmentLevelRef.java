package com.calnolio.fi_api.adjustment_level;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to an adjustment level.
 */
public final class AdjustmentLevelRef extends AdjustmentLevelElementRef {

	private static final long serialVersionUID = 1L;

	private AdjustmentLevelRef(long oid, boolean consolidatable) {
		super(oid, consolidatable);
	}

	/**
	 * A ref to a non-consolidation element.
	 */
	@NotNull
	public static AdjustmentLevelRef of(long oid) {
		return new AdjustmentLevelRef(oid, false);
	}

	@NotNull
	public static AdjustmentLevelRef of(long oid, boolean consolidatable) {
		return new AdjustmentLevelRef(oid, consolidatable);
	}
}
