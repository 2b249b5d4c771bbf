/*
 * Adjustment level group value that holds its member adjustment levels, copied on construction
 * into an unmodifiable list.
 */
package com.calnolio.fi_api.adjustment_level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A group of adjustment levels.
 */
public final class AdjustmentLevelGroup extends AdjustmentLevelElement {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final List<AdjustmentLevel> adjustmentLevels;

	public AdjustmentLevelGroup(@NotNull AdjustmentLevelGroupRef ref, @NotNull String name,
			@NotNull Iterable<? extends AdjustmentLevel> adjustmentLevels) {
		super(ref, name);
		List<AdjustmentLevel> copy = new ArrayList<>();
		// Keeps the given order and any duplicates; a null iterable fails here with
		// NullPointerException.
		adjustmentLevels.forEach(copy::add);
		this.adjustmentLevels = Collections.unmodifiableList(copy);
	}

	@NotNull
	@Override
	public AdjustmentLevelGroupRef ref() {
		// The cast holds because the constructor only accepts an AdjustmentLevelGroupRef for the
		// base class.
		return (AdjustmentLevelGroupRef) super.ref();
	}

	/**
	 * The adjustment levels assigned to the group.
	 */
	@NotNull
	public List<AdjustmentLevel> adjustmentLevels() {
		return adjustmentLevels;
	}

	@Override
	public boolean equals(Object o) {
		// Member lists are compared in order, so the same levels in a different order make the
		// groups unequal.
		return o instanceof AdjustmentLevelGroup other && ref().equals(other.ref()) && name().equals(other.name())
				&& adjustmentLevels.equals(other.adjustmentLevels);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
