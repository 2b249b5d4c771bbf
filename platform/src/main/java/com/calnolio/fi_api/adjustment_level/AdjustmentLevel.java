/*
 * Adjustment level value that adds a kind to the ref and name held by its base class.
 */
package com.calnolio.fi_api.adjustment_level;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * An adjustment level.
 */
public final class AdjustmentLevel extends AdjustmentLevelElement {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final AdjustmentLevelElementType type;

	public AdjustmentLevel(@NotNull AdjustmentLevelRef ref, @NotNull String name, @NotNull AdjustmentLevelElementType type) {
		super(ref, name);
		this.type = Objects.requireNonNull(type, "type");
	}

	@NotNull
	@Override
	public AdjustmentLevelRef ref() {
		// The cast cannot fail because the constructor accepts only an AdjustmentLevelRef and
		// hands it to the base class.
		return (AdjustmentLevelRef) super.ref();
	}

	@NotNull
	public AdjustmentLevelElementType type() {
		return type;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AdjustmentLevel other && ref().equals(other.ref()) && name().equals(other.name()) && type == other.type;
	}

	@Override
	public int hashCode() {
		// The base hash uses the ref alone, which agrees with equals since equal levels share a
		// ref.
		return super.hashCode();
	}
}
