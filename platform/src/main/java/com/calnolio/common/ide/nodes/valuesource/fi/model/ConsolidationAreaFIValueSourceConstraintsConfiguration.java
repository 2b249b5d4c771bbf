/*
 * Keeps an unmodifiable copy of the start points for a consolidation area choice, so later changes
 * to the caller's list do not reach it.
 */
package com.calnolio.common.ide.nodes.valuesource.fi.model;

import java.util.List;

import com.calnolio.common.ide.nodes.ui.fieldrows.details.consolidationAreaElement.ConsolidationAreaConstraintElement;

import org.jetbrains.annotations.NotNull;

/** Limits a consolidation area field to where its choice starts (the first element counts). */
public class ConsolidationAreaFIValueSourceConstraintsConfiguration extends FIValueSourceConstraintsConfiguration {

	private final List<ConsolidationAreaConstraintElement> constraintElements;

	public ConsolidationAreaFIValueSourceConstraintsConfiguration(@NotNull List<ConsolidationAreaConstraintElement> constraintElements) {
		// Throws on a null list or on null elements. An empty list is still allowed, and then
		// there is no first element.
		this.constraintElements = List.copyOf(constraintElements);
	}

	@NotNull
	public List<ConsolidationAreaConstraintElement> getConstraintElements() {
		return constraintElements;
	}
}
