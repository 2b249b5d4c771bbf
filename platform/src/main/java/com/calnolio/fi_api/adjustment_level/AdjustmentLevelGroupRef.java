package com.calnolio.fi_api.adjustment_level;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to a group of adjustment levels.
 */
public final class AdjustmentLevelGroupRef extends AdjustmentLevelElementRef {

	private static final long serialVersionUID = 1L;

	private AdjustmentLevelGroupRef(long oid, boolean consolidatable) {
		super(oid, consolidatable);
	}

	/**
	 * A ref to a non-consolidation element.
	 */
	@NotNull
	public static AdjustmentLevelGroupRef of(long oid) {
		return new AdjustmentLevelGroupRef(oid, false);
	}

	@NotNull
	public static AdjustmentLevelGroupRef of(long oid, boolean consolidatable) {
		return new AdjustmentLevelGroupRef(oid, consolidatable);
	}
}
