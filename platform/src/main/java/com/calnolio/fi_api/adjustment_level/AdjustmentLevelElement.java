package com.calnolio.fi_api.adjustment_level;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * An adjustment level or a group of them, as seen through the adjustment level API.
 */
public abstract class AdjustmentLevelElement implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The kind of an adjustment level.
	 */
	public enum AdjustmentLevelElementType {
		/** An ordinary adjustment level. */
		DEFAULT,
		/** An adjustment level of the consolidation. */
		CONSOLIDATION
	}

	@NotNull
	private final AdjustmentLevelElementRef ref;
	@NotNull
	private final String name;

	protected AdjustmentLevelElement(@NotNull AdjustmentLevelElementRef ref, @NotNull String name) {
		this.ref = Objects.requireNonNull(ref, "ref");
		this.name = Objects.requireNonNull(name, "name");
	}

	@NotNull
	public AdjustmentLevelElementRef ref() {
		return ref;
	}

	@NotNull
	public String name() {
		return name;
	}

	@Override
	public int hashCode() {
		return ref.hashCode();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + ref + ", " + name + "]";
	}
}
