package com.calnolio.sarah.database.model.tree.multidimension;

import java.io.Serializable;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import com.calnolio.sarah.shared.misc.TreeDimension;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Names one inner tree of a multidimensional tree: for each dimension the object ID of its
 * element (e.g. the group and the time level). Keys are equal when their elements are.
 */
public final class DimensionKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private final EnumMap<TreeDimension, Long> elements;

	public DimensionKey(@NotNull Map<TreeDimension, Long> elements) {
		this.elements = elements.isEmpty() ? new EnumMap<>(TreeDimension.class) : new EnumMap<>(elements);
	}

	@NotNull
	public Map<TreeDimension, Long> getElements() {
		return Collections.unmodifiableMap(elements);
	}

	/** The object ID of the dimension's element; null where the key has no such dimension. */
	@Nullable
	public Long getObjectID(@NotNull TreeDimension dimension) {
		return elements.get(dimension);
	}

	/**
	 * The element of the dimension, looked up in the current model.
	 *
	 * @throws IllegalArgumentException if the key has no element of the dimension
	 */
	@NotNull
	public <T extends Identifiable> T getDimensionElement(@NotNull TreeDimension dimension) {
		Long oid = getObjectID(dimension);
		if (oid == null) {
			throw new IllegalArgumentException("no element of dimension " + dimension + " in " + this);
		}
		return IdentifiableManager.current().getIdentifiableThrowRuntimeException(oid);
	}

	public boolean containsDimension(@NotNull TreeDimension dimension) {
		return elements.containsKey(dimension);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DimensionKey && ((DimensionKey) o).elements.equals(elements);
	}

	@Override
	public int hashCode() {
		return elements.hashCode();
	}

	@Override
	public String toString() {
		return "DimensionKey" + elements;
	}
}
