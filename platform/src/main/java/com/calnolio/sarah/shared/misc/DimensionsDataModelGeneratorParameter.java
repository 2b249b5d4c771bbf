package com.calnolio.sarah.shared.misc;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Selects the data model of a multidimensional tree: the tree object and, for each of its
 * dimensions, the element the tree is shown for. Set the elements before the parameter is used
 * as a key.
 */
public class DimensionsDataModelGeneratorParameter extends ObjectDataModelGeneratorParameter {

	private static final long serialVersionUID = 1L;

	private final Map<TreeDimension, Long> dimensionElements = new LinkedHashMap<>();

	public DimensionsDataModelGeneratorParameter(Class<?> generatorClass, long treeObjectID) {
		super(generatorClass, treeObjectID);
	}

	public void setDimensionElement(@NotNull TreeDimension dimension, long elementObjectID) {
		dimensionElements.put(dimension, elementObjectID);
	}

	/** The element set for the dimension; 0 if none is. */
	public long getDimensionElement(@NotNull TreeDimension dimension) {
		Long element = dimensionElements.get(dimension);
		return element == null ? 0L : element;
	}

	@NotNull
	public Set<TreeDimension> getDimensions() {
		return Collections.unmodifiableSet(dimensionElements.keySet());
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o) && ((DimensionsDataModelGeneratorParameter) o).dimensionElements.equals(dimensionElements);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + dimensionElements.hashCode();
	}

	@Override
	public String toString() {
		return super.toString() + dimensionElements;
	}
}
