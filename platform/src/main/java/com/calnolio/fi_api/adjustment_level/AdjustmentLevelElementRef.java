package com.calnolio.fi_api.adjustment_level;

import com.calnolio.fi_api.common.Ref;

/**
 * A reference to an adjustment level or an adjustment level group. It also tells whether the
 * element is (or contains) a consolidation adjustment level; refs are equal by kind and oid only.
 */
public abstract class AdjustmentLevelElementRef extends Ref {

	private static final long serialVersionUID = 1L;

	private final boolean consolidatable;

	protected AdjustmentLevelElementRef(long oid, boolean consolidatable) {
		super(oid);
		this.consolidatable = consolidatable;
	}

	/**
	 * Whether the element is a consolidation adjustment level (for a group: contains one).
	 */
	public final boolean isConsolidatable() {
		return consolidatable;
	}
}
